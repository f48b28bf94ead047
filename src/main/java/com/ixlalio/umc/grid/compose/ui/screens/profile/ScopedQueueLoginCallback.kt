/*
 * Queue login callback that hands both outcomes to the given scope on Dispatchers.Default. On
 * success it starts a coroutine that only waits 250 milliseconds. On error it starts one that
 * finishes at once and does not read the error. Cancelling the scope ends any pending wait.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.queue.QueueLoginCallback
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScopedQueueLoginCallback(private val scope: CoroutineScope) : QueueLoginCallback {
    override fun onQueueLoginSuccess() {
        scope.launch(Dispatchers.Default) { delay(250.toDuration(DurationUnit.MILLISECONDS)) }
    }

    override fun onQueueLoginError(error: GridError) {
        scope.launch(Dispatchers.Default) {
        }
    }

}
