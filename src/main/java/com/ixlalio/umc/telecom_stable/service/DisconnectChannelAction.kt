/*
 * Handles a disconnect request for one call: it ends the call through Telecom with a local cause,
 * then passes the same cause to the service for its own cleanup.
 */
package com.ixlalio.umc.telecom_stable.service

import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.telecom.CallControlScope

internal class DisconnectChannelAction(
    private val callId: String,
    private val callControlScope: CallControlScope,
    private val service: TelecomVoipService,
) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        Log.i("TelecomStable_Service", "[$callId] Action: disconnectChannel received")
        // LOCAL marks the hangup as started on this device.
        val disconnectCause = DisconnectCause(DisconnectCause.LOCAL)
        callControlScope.disconnect(disconnectCause)
        Log.d("TelecomStable_Service", "[$callId] Launching async cleanup from onReceive.")
        service.handleCallDisconnectedInternal(callId, disconnectCause)
    }
}
