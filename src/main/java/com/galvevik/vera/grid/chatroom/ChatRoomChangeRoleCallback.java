package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

/**
 * Callback for a chat member role change request.
 * {@link ChatRoomChangeRoleCallback#onChatMemberRoleChanged()} is called when the role change succeeds.
 * {@link ChatRoomChangeRoleCallback#onChatMemberRoleChangeError(GridError)} is called when the role change fails.
 */
public interface ChatRoomChangeRoleCallback {
     /**
      * Success carries no data, so the new role is not passed to the callback. Failure carries the
      * GridError.
      */
     void onChatMemberRoleChanged();
     void onChatMemberRoleChangeError(GridError error);
}
