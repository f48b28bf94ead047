package com.ixlalio.umc.telecom_stable.model

import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.extensions.LocalCallSilenceExtension

/**
 * What the Telecom service knows of one call: its state, audio routes, mute, participants and
 * local silence.
 */
data class TCallData(
    val callId: String,
    val attributes: CallAttributesCompat,
    val callState: TCallState,
    val isMuted: Boolean = false,
    val currentEndpoint: CallEndpointCompat? = null,
    val availableEndpoints: List<CallEndpointCompat> = emptyList(),
    val participants: List<TParticipantState> = emptyList(),
    val isLocallySilenced: Boolean = false,
    val localCallSilenceExtension: LocalCallSilenceExtension? = null,
)
