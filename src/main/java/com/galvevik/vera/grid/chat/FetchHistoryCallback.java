/*
 * Delivers a room's fetched message history as a copy-on-write list, or a grid error.
 */
package com.galvevik.vera.grid.chat;

import com.galvevik.vera.grid.error.GridError;

import java.util.concurrent.CopyOnWriteArrayList;

public interface FetchHistoryCallback {
    void onSuccess(CopyOnWriteArrayList<ChatMessage> history);
    void onError(GridError error);
}
