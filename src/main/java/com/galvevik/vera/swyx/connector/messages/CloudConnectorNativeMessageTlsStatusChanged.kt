/*
 * Carries a TLS connection status from the native connector and passes it unchanged to the
 * callbacks' onTLSStatusChanged when processed.
 */
package com.galvevik.vera.swyx.connector.messages

import com.galvevik.vera.swyx.connector.CloudConnectorCallbacks

internal class CloudConnectorNativeMessageTlsStatusChanged(
    val connectionStatus: Int = 0
) : CloudConnectorNativeMessage {

    @Throws(InterruptedException::class)
    override suspend fun process(callbacks: CloudConnectorCallbacks) {
        callbacks.onTLSStatusChanged(connectionStatus)
    }
}
