/*
 * Copies each mute-state emission for one call into the service's stored call data, logging the
 * new value first.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

internal class MuteStateCollector(
    private val callId: String,
    private val service: TelecomVoipService
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Log.i("TelecomStable_Service", "[$callId] Mute state updated: $value")
        service.updateCallDataInternal(callId) { it.copy(isMuted = value) }
    }
}
