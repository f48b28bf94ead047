/*
 * Passes a raised-hand change from a callback to the participants manager, then refreshes the call
 * data's participant list from it.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log

import com.ixlalio.umc.telecom_stable.ParticipantsExtensionManager

internal suspend fun TelecomVoipService.onRaiseHandUpdate(callId: String, participantsMgr: ParticipantsExtensionManager, isRaised: Boolean) {
    Log.i(
        "TelecomStable_Service",
        "[$callId] Raise Hand Update Received via Callback hands up"
    )
    participantsMgr.onRaisedHandStateChanged(isRaised)
    // The snapshot is taken after the manager has handled the change.
    updateCallDataInternal(callId) { it.copy(participants = participantsMgr.participants.value) }
}
