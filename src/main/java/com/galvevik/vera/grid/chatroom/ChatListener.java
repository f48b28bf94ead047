/*
 * Joins eight chat callback interfaces so one object receives room creation, update, add, delete,
 * member and user-id events.
 */
package com.galvevik.vera.grid.chatroom;

public interface ChatListener extends CreateRoomChatCallback, ChatRoomUpdateCallback, ChatRoomAddCallback, ChatRoomDeleteCallback,
        AddChatMemberCallback, RemoveChatMemberCallback, GetChatRoomsCallback, UpdateChatUserIdCallback {
}
