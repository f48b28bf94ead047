/*
 * Receives a newly created chat's id, or a GridError on failure.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

public interface CreateRoomChatCallback {

  void onChatCreate(String chatId);

  void onChatCreatedError(GridError error);

}
