package com.galvevik.vera.swyx.connector

/**
 * Implementations may throw InterruptedException, so callers must be ready for interruption.
 */
interface CloudConnectorCallbacks {
    /**
     * Called when the TLS connection status changes.
     *
     * @param connectionStatus the connection status.
     */
    @Throws(InterruptedException::class)
    fun onTLSStatusChanged(connectionStatus: Int)
}
