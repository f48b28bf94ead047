/*
 * Contract for the chat message cache and store: read the cached list, reload it for a room, merge
 * incoming messages, delete one room's or all messages, and clear the cache.
 */
package com.galvevik.vera.grid.chat.client;

import com.galvevik.vera.grid.chat.ChatMessage;

import java.util.concurrent.CopyOnWriteArrayList;

public interface IChatMessageProvider {
    CopyOnWriteArrayList<ChatMessage> getChatMessages();
    CopyOnWriteArrayList<ChatMessage> getChatMessagesLazy(String roomId);
    ChatMessageSyncResult syncChatMessages(CopyOnWriteArrayList<ChatMessage> allMessages);
    boolean deleteChatMessages(String roomId);
    int deleteAllChatMessages();
    void clearCache();
}
