/*
 * Receives the chat user id after it has been updated.
 */
package com.galvevik.vera.grid.chatroom;

public interface UpdateChatUserIdCallback {

  public void onChatUserIdUpdated(String chatUserId);
}
