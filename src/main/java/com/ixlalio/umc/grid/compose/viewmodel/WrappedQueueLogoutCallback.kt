/*
 * Wraps a caller's queue logout callback so the model's loading state for queueId is cleared
 * before the caller is told the result.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.queue.QueueLogoutCallback
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

internal class WrappedQueueLogoutCallback(
    private val clearLoadingWithDelay: () -> Job,
    private val logoutCallback: QueueLogoutCallback,
    private val timeoutJob: Job,
    private val model: MyProfileViewModel,
    private val queueId: String
) : QueueLogoutCallback {
    /**
     * Success uses the shared lambda, which cancels the timeout and removes the id after a 500 ms
     * pause.
     */
    override fun onQueueLogoutSuccess() {
        clearLoadingWithDelay()
        logoutCallback.onQueueLogoutSuccess()
    }
    override fun onQueueLogoutError(error: GridError) {
        timeoutJob.cancel()
        model._loadingQueueIds.update { it - queueId }
        logoutCallback.onQueueLogoutError(error)
    }
}
