/*
 * Holds one conversation's metadata as parsed from JSON by ConversationMetaMapper, which reads
 * each key named by the constants below and calls the matching setter. Timestamps and read markers
 * stay as the strings the JSON carries, and nothing here parses or checks them. A field whose key
 * is absent keeps its Java default: null for references, false for operatorPresent and 0 for
 * unreadMessageCount.
 */
package com.galvevik.vera.grid.dialox;

import com.fasterxml.jackson.databind.JsonNode;

public class ConversationMeta {

    /**
     * These are the JSON key names that ConversationMetaMapper looks up. The id key is "g" rather
     * than a name matching the field, so changing a constant changes which payload key is read.
     */
    public static final String CONVERSATION_DATA = "conversation_data";
    public static final String CONVERSATION_ID = "g";
    public static final String INSERTED_AT = "inserted_at";
    public static final String LAST_MESSAGE = "last_message";
    public static final String LAST_MESSAGE_DATE = "last_message_date";
    public static final String LOCALE = "locale";
    public static final String OPERATOR_PRESENT = "operator_present";
    public static final String READ_UNTIL = "read_until";
    public static final String UNREAD_MESSAGE_COUNT = "unread_message_count";

    /**
     * This is the raw subtree from the payload, kept as the JsonNode the mapper received rather
     * than mapped into fields.
     */
    private JsonNode conversationData;
    private String conversationId;
    private String insertedAt;
    private String lastMessage;
    private String lastMessageDate;
    private String locale;
    private boolean operatorPresent;
    private String readUntil;
    /**
     * Stays 0 when the key is missing or when its value cannot be read as an int.
     */
    private int unreadMessageCount;

    public JsonNode getConversationData() {
        return conversationData;
    }

    public void setConversationData(JsonNode conversationData) {
        this.conversationData = conversationData;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getInsertedAt() {
        return insertedAt;
    }

    public void setInsertedAt(String insertedAt) {
        this.insertedAt = insertedAt;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isOperatorPresent() {
        return operatorPresent;
    }

    public void setOperatorPresent(boolean operatorPresent) {
        this.operatorPresent = operatorPresent;
    }

    public String getReadUntil() {
        return readUntil;
    }

    public void setReadUntil(String readUntil) {
        this.readUntil = readUntil;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
