/*
 * Reports success or a GridError after adding one chat member.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

public interface AddChatMemberCallback {
    void onChatMemberAdded();

    void onChatMemberAddedError(GridError error);
}
