package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

/**
 * onChatDelete takes varargs, so one call can report any number of deleted rooms.
 */
public interface ChatRoomDeleteCallback {

    /**
     * Called with the chat rooms that were deleted.
     *
     * @param chatRooms the deleted chat rooms
     */
    void onChatDelete(ChatRoom... chatRooms);

    /**
     * Called when deleting chat rooms fails.
     *
     * @param err the error
     */
    void onChatDeleteError(GridError err);
}
