package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

/**
 * onChatLeave takes varargs, so one call can report any number of left rooms.
 */
public interface ChatRoomLeaveCallback {

    /**
     * Called with the chat rooms that were left.
     *
     * @param chatRooms the chat rooms that were left
     */
    void onChatLeave(ChatRoom... chatRooms);

    /**
     * Called when leaving chat rooms fails.
     *
     * @param err the error
     */
    void onChatLeaveError(GridError err);
}
