package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.model.chat.ChatRoomJoinPayload;

/**
 * On success, the join result arrives as a ChatRoomJoinPayload; on failure, as a GridError.
 */
public interface ChatRoomJoinCallback {

    /**
     * Invoked when joining the chat room succeeds.
     */
    void onSuccess(ChatRoomJoinPayload data);

    /**
     * Invoked when joining the chat room fails.
     */
    void onError(GridError error);
}
