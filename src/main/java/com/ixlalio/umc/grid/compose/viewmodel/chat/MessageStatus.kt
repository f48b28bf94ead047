package com.ixlalio.umc.grid.compose.viewmodel.chat

import com.galvevik.vera.grid.chat.ChatMessage

/**
 * Delivery state of a message as the chat screens show it. RECEIVED marks a message from the other
 * side; the other values follow the sender's message through sending.
 */
enum class MessageStatus {
    SENDING,
    SENT,
    SEEN,
    RECEIVED,
    ERROR;

    companion object {
        /**
         * Incoming messages are RECEIVED; an outgoing one takes its grid status, SENT when it has
         * none.
         */
        fun of(message: ChatMessage): MessageStatus {
            if (message.direction == ChatMessage.Direction.INCOMING) return RECEIVED
            return when (message.status) {
                ChatMessage.Status.SENDING -> SENDING
                ChatMessage.Status.SEEN -> SEEN
                ChatMessage.Status.ERROR -> ERROR
                else -> SENT
            }
        }
    }
}
