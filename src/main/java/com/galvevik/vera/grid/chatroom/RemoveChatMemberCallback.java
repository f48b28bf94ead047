/*
 * Reports whether removing a chat member succeeded, or gives a GridError.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

public interface RemoveChatMemberCallback {

  void onChatMemberRemoved();

  void onChatMemberRemovedError(GridError error);

}
