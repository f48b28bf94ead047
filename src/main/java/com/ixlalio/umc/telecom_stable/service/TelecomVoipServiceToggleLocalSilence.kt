/*
 * Applies a mute state to the call's local silence extension and mirrors it into the stored call
 * data.
 */
package com.ixlalio.umc.telecom_stable.service

import com.ixlalio.umc.telecom_stable.model.TCallData

internal suspend fun TelecomVoipService.toggleLocalCallSilence(
    callData: TCallData?,
    callId: String,
    isMuted: Boolean
) {
    // A null callData or extension skips only this step; the stored flag is still set below.
    callData?.localCallSilenceExtension?.updateIsLocallySilenced(isMuted)
    updateCallDataInternal(callId) { it.copy(isLocallySilenced = isMuted) }
}
