package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

/**
 * onChatAdd takes varargs, so one call can carry any number of rooms, including none.
 */
public interface ChatRoomAddCallback {

    /**
     * Called with the chat rooms that were added.
     *
     * @param chatRooms the added chat rooms
     */
    void onChatAdd(ChatRoom... chatRooms);

    /**
     * Called when adding chat rooms fails.
     *
     * @param err the error
     */
    void onChatAddError(GridError err);
}
