package com.ixlalio.umc.telecom_stable.model

import androidx.core.telecom.extensions.Participant

/**
 * A participant of a call as shown through the Telecom participant extension.
 */
data class TParticipantState(
    val id: String,
    val name: String,
    val isActive: Boolean = false,
    val isHandRaised: Boolean = false,
)

fun TParticipantState.toParticipant(): Participant = Participant(id, name)
