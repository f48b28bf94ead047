/*
 * Pushes a new participant list to the call's participant and raise-hand extensions, then stores
 * the raw states in the service's call data.
 */
@file:OptIn(ExperimentalAppActions::class)

package com.ixlalio.umc.telecom_stable.service

import androidx.core.telecom.util.ExperimentalAppActions
import com.ixlalio.umc.telecom_stable.model.InitializedExtensionsHolder
import com.ixlalio.umc.telecom_stable.model.TParticipantState
import com.ixlalio.umc.telecom_stable.model.toParticipant

internal suspend fun updateParticipantsState(
    holder: InitializedExtensionsHolder,
    service: TelecomVoipService,
    callId: String,
    states: List<TParticipantState>
) {
    val participants = states.map(TParticipantState::toParticipant)
    // The first active state wins: for example, [A active, B, C active] gives A, and a list with
    // no active state gives null.
    val activeParticipant = states.firstOrNull { it.isActive }?.toParticipant()
    val raisedHands = states.filter { it.isHandRaised }.map { it.toParticipant() }
    // Safe calls skip any extension the holder does not have.
    holder.participants?.updateParticipants(participants)
    holder.participants?.updateActiveParticipant(activeParticipant)
    holder.raiseHand?.updateRaisedHands(raisedHands)
    service.updateCallDataInternal(callId) { data ->
        data.copy(participants = states)
    }
}
