package com.ixlalio.umc.grid.compose.viewmodel.chat

/**
 * One row of the chat list. type 1 is a date header (ChatDateUIItem), type 2 a chat room
 * (ChatRoomUIItem).
 */
sealed class ChatUIItem(val type: Int)
