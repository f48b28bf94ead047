/*
 * Binds a call's endpoint-list flow to a collector that stores each update in the service.
 */
package com.ixlalio.umc.telecom_stable.service

import androidx.core.telecom.CallControlScope

/** Collects [availableEndpoints] and updates service. */
internal suspend fun collectAvailableEndpoints(
    callControlScope: CallControlScope,
    callId: String,
    service: TelecomVoipService
) {
    // The collect call suspends until the flow ends or the coroutine is cancelled.
    with(callControlScope) { availableEndpoints.collect(AvailableEndpointsCollector(callId, service)) }
}
