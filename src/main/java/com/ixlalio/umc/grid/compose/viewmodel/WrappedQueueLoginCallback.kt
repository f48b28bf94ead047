/*
 * Wraps a caller's queue login callback so the model's loading state for queueId is cleared before
 * the caller is told the result.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.queue.QueueLoginCallback
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

internal class WrappedQueueLoginCallback(
    private val clearLoadingWithDelay: () -> Job,
    private val loginCallback: QueueLoginCallback,
    private val timeoutJob: Job,
    private val model: MyProfileViewModel,
    private val queueId: String
) : QueueLoginCallback {
    override fun onQueueLoginSuccess() {
        clearLoadingWithDelay()
        loginCallback.onQueueLoginSuccess()
    }
    /**
     * Errors skip the delay: the timeout is cancelled and the id removed at once.
     */
    override fun onQueueLoginError(error: GridError) {
        timeoutJob.cancel()
        model._loadingQueueIds.update { it - queueId }
        loginCallback.onQueueLoginError(error)
    }
}
