/*
 * Reports success or a GridError after adding several chat members.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

public interface AddChatMembersCallback {
    void onChatMembersAdded();

    void onChatMembersAddedError(GridError error);
}
