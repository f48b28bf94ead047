/*
 * Receives the outcome of a chat update: completion, or a GridError.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

public interface ChatRoomUpdateCallback {

  void onChatUpdate();

  void onChatUpdateError(GridError error);
}
