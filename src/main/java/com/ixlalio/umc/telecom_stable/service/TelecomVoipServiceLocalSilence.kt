/*
 * Copies a local silence flag reported by a callback into the stored data for that call id,
 * leaving other fields unchanged.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log

internal suspend fun TelecomVoipService.onLocalSilenceUpdate(callId: String, isSilenced: Boolean) {
    Log.i(
        "TelecomStable_Service",
        "[$callId] Local Silence Update Received via Callback: $isSilenced"
    )
    updateCallDataInternal(callId) { it.copy(isLocallySilenced = isSilenced) }
}
