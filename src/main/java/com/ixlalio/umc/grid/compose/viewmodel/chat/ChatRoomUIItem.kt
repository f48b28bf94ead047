/*
 * Wraps a ChatRoom as a chat-list row of type 2.
 */
package com.ixlalio.umc.grid.compose.viewmodel.chat

import com.galvevik.vera.grid.chatroom.ChatRoom

class ChatRoomUIItem(val chatRoom: ChatRoom) : ChatUIItem(2)
