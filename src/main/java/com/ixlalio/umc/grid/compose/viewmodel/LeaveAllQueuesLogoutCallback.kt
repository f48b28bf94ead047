/*
 * Logout callback that ignores both outcomes, so a logout made with it reports neither success nor
 * error to anyone.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.queue.QueueLogoutCallback

/**
 * QueueLogoutCallback implementation for leaving all queues
 */
internal class LeaveAllQueuesLogoutCallback : QueueLogoutCallback {
    override fun onQueueLogoutError(error: GridError) {
    }
    override fun onQueueLogoutSuccess() {
    }
}
