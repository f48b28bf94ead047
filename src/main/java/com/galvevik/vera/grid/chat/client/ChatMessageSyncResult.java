/*
 * Result of ChatMessageProvider.syncChatMessages: the cached messages updated from incoming
 * copies, the messages added as new, and whether the store reported every insert and update.
 */
package com.galvevik.vera.grid.chat.client;

import com.galvevik.vera.grid.chat.ChatMessage;

import java.util.List;

public class ChatMessageSyncResult {
    /**
     * Holds the cached ChatMessage objects that were overwritten, not the incoming copies.
     */
    private List<ChatMessage> updated;
    private List<ChatMessage> added;
    private boolean success;

    public ChatMessageSyncResult(List<ChatMessage> updated, List<ChatMessage> added, boolean success) {
        this.updated = updated;
        this.added = added;
        this.success = success;
    }

    public List<ChatMessage> getUpdated() {
        return updated;
    }

    public void setUpdated(List<ChatMessage> updated) {
        this.updated = updated;
    }

    public List<ChatMessage> getAdded() {
        return added;
    }

    public void setAdded(List<ChatMessage> added) {
        this.added = added;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
