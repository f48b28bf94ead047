/*
 * A message from the native cloud connector that delivers itself to the given callbacks when
 * processed.
 */
package com.galvevik.vera.swyx.connector.messages

import com.galvevik.vera.swyx.connector.CloudConnectorCallbacks

internal interface CloudConnectorNativeMessage {

    @Throws(InterruptedException::class)
    suspend fun process(callbacks: CloudConnectorCallbacks)
}
