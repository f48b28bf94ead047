/*
 * Receives each new audio endpoint for one call from a flow, stores it in the service's copy of
 * that call's data and logs an audio snapshot of the result.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log
import androidx.core.telecom.CallEndpointCompat
import com.ixlalio.umc.telecom_stable.TelecomAudioDiagnostics
import kotlinx.coroutines.flow.FlowCollector

internal class EndpointCollector(
    private val callId: String,
    private val service: TelecomVoipService,
) : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(value: CallEndpointCompat) {
        Log.i("TelecomStable_Service", "[$callId] Current Endpoint updated: ${TelecomAudioDiagnostics.formatEndpoint(value)}")
        service.updateCallDataInternal(callId) {
            // The snapshot is built from the updated copy, so it shows the new endpoint alongside
            // the call's current state and available endpoints.
            it.copy(currentEndpoint = value).also { callData ->
                TelecomAudioDiagnostics.logCallAudioSnapshot(
                    callId = callId,
                    telecomState = callData.callState,
                    availableEndpoints = callData.availableEndpoints,
                    currentEndpoint = value,
                    reason = "currentEndpointChanged",
                )
            }
        }
    }
}
