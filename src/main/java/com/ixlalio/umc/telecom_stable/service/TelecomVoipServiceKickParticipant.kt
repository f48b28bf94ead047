/*
 * Handles a remote kick request by letting the participants manager process it first, then copying
 * the manager's participant list into the stored call data.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log

import androidx.core.telecom.extensions.Participant

import com.ixlalio.umc.telecom_stable.ParticipantsExtensionManager

internal suspend fun TelecomVoipService.onKickParticipantRequest(callId: String, participantsMgr: ParticipantsExtensionManager, participant: Participant) {
    Log.i(
        "TelecomStable_Service",
        "[$callId] Kick Participant Request Received via Callback: ${participant.id}"
    )
    participantsMgr.handleRemoteKickRequest(participant)
    // Reads participants.value only after handleRemoteKickRequest returns, so the copy holds the
    // manager's state at that point.
    updateCallDataInternal(callId) { it.copy(participants = participantsMgr.participants.value) }
}
