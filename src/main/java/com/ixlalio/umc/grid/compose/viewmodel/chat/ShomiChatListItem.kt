package com.ixlalio.umc.grid.compose.viewmodel.chat

/**
 * One row of the Shomi chat list: a message or the date that starts a day. stableKey tells rows
 * apart for de-duplication and as the lazy list key.
 */
sealed class ShomiChatListItem {
    abstract val stableKey: String

    data class MessageItem(val shomiMessageUI: ShomiMessageUIData?) : ShomiChatListItem() {
        override val stableKey: String
            get() = "message_${shomiMessageUI?.id}"
    }

    data class DateSeparator(val date: String) : ShomiChatListItem() {
        override val stableKey: String
            get() = "date_$date"
    }
}
