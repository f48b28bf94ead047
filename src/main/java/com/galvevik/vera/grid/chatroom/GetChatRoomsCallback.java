/*
 * Reports a chat room fetch: a more-data flag, or a GridError.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

public interface GetChatRoomsCallback {

  void onGetChats(boolean moreData);

  void onGetChatsError(GridError error);
}
