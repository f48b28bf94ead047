/*
 * Implements every ChatRoomListener callback with an empty body, so a subclass overrides only the
 * events it needs and all others are silently ignored.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.chat.ChatMessage;
import com.galvevik.vera.grid.error.GridError;

import java.util.List;

public class ChatRoomAdapterListener implements ChatRoomListener {

    @Override
    public void onChatOpened(String chatId) {

    }

    @Override
    public void onChatSetSeen() {

    }

    @Override
    public void onChatClosed(String chatId) {

    }

    /**
     * onChatError and onError are separate callbacks; overriding one does not receive errors
     * delivered to the other.
     */
    @Override
    public void onChatError(GridError error) {

    }

    @Override
    public void onChatHistory(List<ChatMessage> messageList) {

    }

    /**
     * Older history arrives here, apart from onChatHistory, so a subclass handling paging must
     * override both.
     */
    @Override
    public void onChatHistoryOlder(List<ChatMessage> messageList) {

    }

    @Override
    public void onChatMessageAdded(ChatMessage message) {

    }

    @Override
    public void onChatMessageUpdated(ChatMessage message) {

    }

    @Override
    public void onChatMessageStatusUpdated(ChatMessage message) {

    }

    @Override
    public void onChatMessageRemoved(ChatMessage message) {

    }

    @Override
    public void onError(GridError error) {

    }

    @Override
    public void onUploadStarted() {

    }

    @Override
    public void onUploadEnded() {

    }
}
