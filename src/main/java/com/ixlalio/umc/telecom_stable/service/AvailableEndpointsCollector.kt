/*
 * Mirrors a call's available audio endpoints into the service's per-call data. Each emitted list
 * is logged, stored through the service's update function, and then logged again as a snapshot of
 * call state and endpoints.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log

import androidx.core.telecom.CallEndpointCompat

import com.ixlalio.umc.telecom_stable.TelecomAudioDiagnostics

import kotlinx.coroutines.flow.FlowCollector

internal class AvailableEndpointsCollector(
    private val callId: String,
    private val service: TelecomVoipService
) : FlowCollector<List<CallEndpointCompat>> {
    /**
     * The snapshot is logged inside the transform so that it shows the updated copy, including the
     * call state and current endpoint stored alongside the new list.
     */
    override suspend fun emit(value: List<CallEndpointCompat>) {
        Log.i("TelecomStable_Service", "[$callId] Available Endpoints updated: ${TelecomAudioDiagnostics.formatEndpoints(value)} hasBluetoothEndpoint=${TelecomAudioDiagnostics.hasBluetoothEndpoint(value)}")
        service.updateCallDataInternal(callId) { current ->
            current.copy(availableEndpoints = value).also { updated ->
                TelecomAudioDiagnostics.logCallAudioSnapshot(
                    callId,
                    updated.callState,
                    value,
                    updated.currentEndpoint,
                    "availableEndpointsChanged"
                )
            }
        }
    }
}
