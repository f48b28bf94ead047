/*
 * Carries the chat id and API version that ChatRoomJoinParamsMapper writes into the chat room's
 * join payload.
 */
package com.galvevik.vera.grid.channel.impl.chat;

import com.galvevik.vera.grid.base.EmptyJoinParams;

public class ChatRoomJoinParameters extends EmptyJoinParams {

    /**
     * Payload key under which the chat id is sent.
     */
    public static final String CHAT_ID = "meeting_id";

    private final String chatId;

    public ChatRoomJoinParameters(String apiVersion, String chatId) {
        super(apiVersion);
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
