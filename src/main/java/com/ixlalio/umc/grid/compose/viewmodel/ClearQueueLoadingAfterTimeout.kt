package com.ixlalio.umc.grid.compose.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.time.Duration.Companion.milliseconds

/**
 * Clears the loading state for a queue after a timeout
 */
internal suspend fun clearQueueLoadingAfterTimeout(
    model: MyProfileViewModel,
    queueId: String
) {
    // After 5 s the queue leaves the loading set, whatever the reply.
    delay(5000.milliseconds)
    model._loadingQueueIds.update { it - queueId }
}
