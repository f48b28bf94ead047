package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.queue.QueueLoginCallback

/**
 * Queue login callback that ignores both results.
 */
private class QueueLoginNoOpCallback : QueueLoginCallback {

    /**
     * Login errors are discarded, so nothing reports the failure.
     */
    override fun onQueueLoginError(error: GridError) {
    }

    override fun onQueueLoginSuccess() {
    }
}
