/*
 * Streams one call's mute-state changes into the service through a MuteStateCollector.
 */
package com.ixlalio.umc.telecom_stable.service

import androidx.core.telecom.CallControlScope

/** Collects [isMuted] and updates service. */
internal suspend fun collectMuteState(
    callControlScope: CallControlScope,
    callId: String,
    service: TelecomVoipService
) {
    // Suspends until the flow completes or is cancelled.
    with(callControlScope) { isMuted.collect(MuteStateCollector(callId, service)) }
}
