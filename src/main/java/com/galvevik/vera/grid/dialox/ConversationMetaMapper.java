/*
 * Builds a ConversationMeta from a JSON object by checking each known key and copying its value
 * through the setter, leaving absent keys at the object's defaults. Only the reading direction
 * works, because toJson always throws. The single MAP constant is the entry point.
 */
package com.galvevik.vera.grid.dialox;

import com.galvevik.vera.grid.mapper.JsonMapper;
import com.fasterxml.jackson.databind.JsonNode;

public enum ConversationMetaMapper implements JsonMapper<ConversationMeta> {

    MAP {
        @Override
        public ConversationMeta fromJson(JsonNode payload) throws IllegalStateException, IllegalArgumentException {
            ConversationMeta conversationMeta = new ConversationMeta();

            // has() is true even when the key maps to JSON null, so each string field then tests
            // isNull() and stores Java null in that case instead of the text asText() would give.
            if (payload.has(ConversationMeta.CONVERSATION_DATA)) {
                conversationMeta.setConversationData(payload.get(ConversationMeta.CONVERSATION_DATA));
            }
            if (payload.has(ConversationMeta.CONVERSATION_ID)) {
                JsonNode conversationId = payload.get(ConversationMeta.CONVERSATION_ID);
                conversationMeta.setConversationId(conversationId.isNull() ? null : conversationId.asText());
            }
            if (payload.has(ConversationMeta.INSERTED_AT)) {
                JsonNode insertedAt = payload.get(ConversationMeta.INSERTED_AT);
                conversationMeta.setInsertedAt(insertedAt.isNull() ? null : insertedAt.asText());
            }
            if (payload.has(ConversationMeta.LAST_MESSAGE)) {
                JsonNode lastMessage = payload.get(ConversationMeta.LAST_MESSAGE);
                conversationMeta.setLastMessage(lastMessage.isNull() ? null : lastMessage.asText());
            }
            if (payload.has(ConversationMeta.LAST_MESSAGE_DATE)) {
                JsonNode lastMessageDate = payload.get(ConversationMeta.LAST_MESSAGE_DATE);
                conversationMeta.setLastMessageDate(lastMessageDate.isNull() ? null : lastMessageDate.asText());
            }
            if (payload.has(ConversationMeta.LOCALE)) {
                JsonNode locale = payload.get(ConversationMeta.LOCALE);
                conversationMeta.setLocale(locale.isNull() ? null : locale.asText());
            }
            if (payload.has(ConversationMeta.OPERATOR_PRESENT)) {
                // asBoolean(false) gives true for the text "true" or a non-zero number, and falls
                // back to false for null, objects or other text.
                conversationMeta.setOperatorPresent(payload.get(ConversationMeta.OPERATOR_PRESENT).asBoolean(false));
            }
            if (payload.has(ConversationMeta.READ_UNTIL)) {
                JsonNode readUntil = payload.get(ConversationMeta.READ_UNTIL);
                conversationMeta.setReadUntil(readUntil.isNull() ? null : readUntil.asText());
            }
            if (payload.has(ConversationMeta.UNREAD_MESSAGE_COUNT)) {
                // asInt(0) uses a numeric value or parsable text and otherwise gives 0, so "3"
                // reads as 3 while a JSON null or "abc" reads as 0.
                conversationMeta.setUnreadMessageCount(payload.get(ConversationMeta.UNREAD_MESSAGE_COUNT).asInt(0));
            }

            return conversationMeta;
        }

        @Override
        public JsonNode toJson(ConversationMeta object) throws IllegalStateException, IllegalArgumentException {
            throw new IllegalStateException("Json serialization not supported for ConversationMeta.");
        }
    }
}
