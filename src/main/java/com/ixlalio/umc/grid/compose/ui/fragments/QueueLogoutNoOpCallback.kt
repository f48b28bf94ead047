/*
 * Lets a queue logout be requested where neither outcome needs handling.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.queue.QueueLogoutCallback

/**
 * Queue logout callback that ignores both results.
 */
private class QueueLogoutNoOpCallback : QueueLogoutCallback {

    /**
     * Errors are dropped without logging.
     */
    override fun onQueueLogoutError(error: GridError) {
    }

    override fun onQueueLogoutSuccess() {
    }
}
