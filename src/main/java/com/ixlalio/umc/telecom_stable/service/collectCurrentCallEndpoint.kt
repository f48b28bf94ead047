/*
 * Feeds a call's current-endpoint flow into an EndpointCollector for that call.
 */
package com.ixlalio.umc.telecom_stable.service

import androidx.core.telecom.CallControlScope

/** Collects [currentCallEndpoint] and forwards updates to [service]. */
internal suspend fun collectCurrentCallEndpoint(
    callControlScope: CallControlScope,
    callId: String,
    service: TelecomVoipService
) {
    // Suspends the caller until the flow ends or its coroutine is cancelled.
    with(callControlScope) { currentCallEndpoint.collect(EndpointCollector(callId, service)) }
}
