/*
 * Callback reporting whether deleting a chat message succeeded, or the grid error that stopped it.
 */
package com.galvevik.vera.grid.chat;

import com.galvevik.vera.grid.error.GridError;

public interface ChatDeleteMessageCallback {
    void onSuccess(ChatMessage chatMessage);
    void onError(ChatMessage chatMessage, GridError error);
}
