/*
 * Applies a chat-room diff operation to a chat room list and returns the outcome as a diff result
 * of chat rooms.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.chatroom.client.ChatRoomList;
import com.galvevik.vera.grid.roster.diff.DiffResult;

public interface DiffChatRoomMapper {

    DiffResult<ChatRoom> performChatDiffOperation(DiffChatRoomOperation operation,
                                                  ChatRoomList chatRoomList);
}
