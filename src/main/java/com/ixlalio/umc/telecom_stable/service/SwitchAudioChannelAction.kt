/*
 * Handles a request to move one call's audio to a chosen endpoint by wrapping it in a
 * RequestEndpointChangeAction and running that through the service's shared control path.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

internal class SwitchAudioChannelAction(
    private val callId: String,
    private val callControlScope: CallControlScope,
    private val service: TelecomVoipService,
) : suspend (CallEndpointCompat) -> Unit {
    override suspend fun invoke(endpoint: CallEndpointCompat) {
        Log.i("TelecomStable_Service", "[$callId] Action: switchAudioChannel(${endpoint.name}) received")
        // Unlike the set-active and set-inactive actions, this passes no targetState.
        service.executeControlAction(
            callId = callId,
            action = RequestEndpointChangeAction(
                callControlScope = callControlScope,
                endpoint = endpoint,
            ),
        )
    }
}
