package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.chat.ChatMessage;
import com.galvevik.vera.grid.error.GridError;

import java.util.List;

/**
 * Every method must be implemented; ChatRoomAdapterListener supplies empty versions to extend
 * instead. onChatError and onError are separate callbacks, so an implementer handles each. History
 * arrives through two methods, one for the initial list and one for older messages.
 */
public interface ChatRoomListener {

    /**
     * Invoked when a chat has been opened.
     */
    void onChatOpened(String contactMessageId);

    /**
     * Invoked when chat has been set seen.
     */
    void onChatSetSeen();

    /**
     * Invoked when a chat has been closed.
     */
    void onChatClosed(String contactMessageId);

    /**
     * Invoked when a chat error occurs.
     */
    void onChatError(GridError err);

    /**
     * Invoked with the chat history.
     */
    void onChatHistory(List<ChatMessage> messageList);

    /**
     * Invoked with older chat history.
     */
    void onChatHistoryOlder(List<ChatMessage> messageList);

    /**
     * Invoked when a message has been added.
     */
    void onChatMessageAdded(ChatMessage message);

    /**
     * Invoked when a message has been updated.
     */
    void onChatMessageUpdated(ChatMessage message);

    /**
     * Invoked when a message's status has been updated.
     */
    void onChatMessageStatusUpdated(ChatMessage message);

    /**
     * Invoked when a message has been removed.
     */
    void onChatMessageRemoved(ChatMessage message);

    /**
     * Invoked when an error occurs.
     */
    void onError(GridError err);

    /**
     * Invoked when an upload starts.
     */
    void onUploadStarted();

    /**
     * Invoked when an upload ends.
     */
    void onUploadEnded();
}
