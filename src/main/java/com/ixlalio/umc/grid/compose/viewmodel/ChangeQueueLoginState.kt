/*
 * Flips a queue's login state through the grid's queue manager: logout when isLoggedIn is true,
 * login otherwise, using the model's current extension and a fixed token. Wrapped callbacks make
 * any server answer cancel timeoutJob and drop queueId from the model's loading set before the
 * caller's callback runs; success drops it after a 500 ms pause, errors at once.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import androidx.lifecycle.viewModelScope
import com.galvevik.vera.grid.queue.QueueLoginCallback
import com.galvevik.vera.grid.queue.QueueLogoutCallback
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/**
 * Changes the login state for a queue
 */
internal fun changeQueueLoginState(
    isLoggedIn: Boolean,
    mainActivity: ColigoMainActivity,
    model: MyProfileViewModel,
    queueId: String,
    timeoutJob: Job,
    loginCallback: QueueLoginCallback,
    logoutCallback: QueueLogoutCallback
) {
    // Cancels the timeout first so it cannot also fire later; the lambda returns the launched Job,
    // matching the () -> Job type both wrappers take.
    val clearLoadingWithDelay = {
        timeoutJob.cancel()
        model.viewModelScope.launch {
            delay(500.milliseconds)
            model._loadingQueueIds.update { it - queueId }
        }
    }
    val wrappedLoginCallback = WrappedQueueLoginCallback(
        clearLoadingWithDelay,
        loginCallback,
        timeoutJob,
        model,
        queueId
    )
    val wrappedLogoutCallback = WrappedQueueLogoutCallback(
        clearLoadingWithDelay,
        logoutCallback,
        timeoutJob,
        model,
        queueId
    )

    val extension = model.extension.value
    val token = "softphone1@provider.example"
    if (isLoggedIn) {
        mainActivity.getGrid().getQueueManager().logout(
            extension,
            queueId,
            token,
            wrappedLogoutCallback
        )
    } else {
        mainActivity.getGrid().getQueueManager().login(
            extension,
            queueId,
            token,
            wrappedLoginCallback
        )
    }
}
