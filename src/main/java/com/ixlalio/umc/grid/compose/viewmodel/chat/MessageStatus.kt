package com.ixlalio.umc.grid.compose.viewmodel.chat

/**
 * Delivery state of a message as the chat screens show it. RECEIVED marks a message from the other
 * side; the other values follow the sender's message through sending.
 */
enum class MessageStatus {
    SENDING,
    SENT,
    SEEN,
    RECEIVED,
    ERROR,
}
