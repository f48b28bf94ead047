/*
 * Relays TLS status callbacks from the native side to a CloudConnectorNativeMessageHandler on one
 * dedicated thread. onTLSStatusChanged wraps the status in a message and emits it into a shared
 * flow. startProcessingMessages launches the single collector that hands each message to the
 * handler, and stopProcessingMessages cancels it. A status emitted while no collector is running
 * is dropped.
 */
package com.galvevik.vera.swyx.connector.messages

import com.galvevik.vera.swyx.connector.CloudConnectorCallbacks
import com.galvevik.vera.swyx.connector.CloudConnectorImpl
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class CloudConnectorNativeMessagesQueue : CloudConnectorCallbacks {
    /**
     * With no replay or buffer, emit waits until the active collector takes the message, and with
     * no collector the message is discarded.
     */
    private val messagesQueue: MutableSharedFlow<CloudConnectorNativeMessage> = MutableSharedFlow()
    private var messagesSubscription: Job? = null
    private val messageQueueScheduler = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    @Synchronized
    fun startProcessingMessages(nativeMessagesHandler: CloudConnectorImpl.CloudConnectorNativeMessageHandler) {
        unsubscribeInternal()
        messagesSubscription =
            CoroutineScope(messageQueueScheduler).launch {
                messagesQueue.collect { cloudConnectorNativeMessage ->
                    when (cloudConnectorNativeMessage) {
                        is CloudConnectorNativeMessageTlsStatusChanged ->
                            nativeMessagesHandler.onTLSStatusChanged(cloudConnectorNativeMessage.connectionStatus)
                        else -> Unit
                    }
                }
            }
    }


    @Throws(InterruptedException::class)
    override fun onTLSStatusChanged(connectionStatus: Int) {
        // Blocks the calling native thread until the collector has received the message, so
        // statuses reach the handler in arrival order.
        runBlocking {
            messagesQueue.emit(
                CloudConnectorNativeMessageTlsStatusChanged(connectionStatus = connectionStatus)
            )
        }
    }

    @Synchronized
    fun stopProcessingMessages() {
        unsubscribeInternal()
    }

    private fun unsubscribeInternal() {
        messagesSubscription?.cancel()
        messagesSubscription = null
    }
}
