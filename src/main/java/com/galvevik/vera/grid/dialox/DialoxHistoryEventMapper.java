/*
 * Turns one history event JSON object into a DialoxHistoryEvent. Top-level keys are copied through
 * setters first. The payload object is then stored raw and, depending on what the event reports
 * about its kind, also parsed into a ShomiMessage or a UserMessage. The kind checks run only after
 * type and the payload's class have been set, so any state they read is already filled in. Only
 * reading is supported, because toJson always throws.
 */
package com.galvevik.vera.grid.dialox;

import com.galvevik.vera.grid.mapper.JsonMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

public enum DialoxHistoryEventMapper implements JsonMapper<DialoxHistoryEvent> {

    MAP {
        @Override
        public DialoxHistoryEvent fromJson(JsonNode node) throws IllegalStateException, IllegalArgumentException {
            DialoxHistoryEvent dialoxHistoryEvent = new DialoxHistoryEvent();

            // For "as", a JSON null becomes Java null. The keys below pass whatever asText()
            // returns, without that check.
            if (node.has("as")) {
                JsonNode asNode = node.get("as");
                String as = asNode.isNull() ? null : asNode.asText();
                dialoxHistoryEvent.setAs(as);
            }

            if (node.has("id")) {
                dialoxHistoryEvent.setId(node.get("id").asText());
            }
            if (node.has("metadata")) {
                dialoxHistoryEvent.setMetadata(node.get("metadata"));
            }
            if (node.has("time")) {
                dialoxHistoryEvent.setTime(node.get("time").asText());
            }
            if (node.has("type")) {
                dialoxHistoryEvent.setType(node.get("type").asText());
            }
            if (node.has("visibility")) {
                dialoxHistoryEvent.setVisibility(node.get("visibility").asText());
            }

            if (node.has("payload")) {
                JsonNode payloadNode = node.get("payload");
                dialoxHistoryEvent.setPayload(payloadNode);

                if (payloadNode.has("class")) {
                    dialoxHistoryEvent.setEventClass(payloadNode.get("class").asText());
                }

                // Both checks run independently, so an event that reports both kinds gets both
                // objects. With neither, only the raw payload and its class are kept.
                if (dialoxHistoryEvent.isShomiMessageEvent()) {
                    ShomiMessage shomiMessage = parseShomiMessage(payloadNode);
                    dialoxHistoryEvent.setShomiMessage(shomiMessage);
                }

                if (dialoxHistoryEvent.isUserMessageEvent()) {
                    UserMessage userMessage = parseUserMessage(payloadNode);
                    dialoxHistoryEvent.setUserMessage(userMessage);
                }
            }
            return dialoxHistoryEvent;
        }

        // Reads only "text" from the payload. A payload without it yields a UserMessage whose text
        // setter is never called.
        private UserMessage parseUserMessage(JsonNode messageNode) {
            UserMessage userMessage = new UserMessage();

            if (messageNode.has("text")) {
                userMessage.setText(messageNode.get("text").asText());
            }

            return userMessage;
        }

        private ShomiMessage parseShomiMessage(JsonNode messageNode) {
            ShomiMessage shomiMessage = new ShomiMessage();

            if (messageNode.has(ShomiMessage.MESSAGE)) {
                shomiMessage.setMessage(messageNode.get(ShomiMessage.MESSAGE).asText());
            }
            // The isArray() guard keeps the ArrayNode cast from throwing. If quick_replies is
            // missing or is not an array, the ShomiMessage keeps its empty default list.
            if (messageNode.has(ShomiMessage.QUICK_REPLIES) && messageNode.get(ShomiMessage.QUICK_REPLIES).isArray()) {
                ArrayNode quickReplies = (ArrayNode) messageNode.get(ShomiMessage.QUICK_REPLIES);
                List<QuickReply> quickRepliesList = new ArrayList<>();

                // Each array element gives one QuickReply in the same order. An element without
                // content_type or title still yields a QuickReply, just with those fields unset.
                for (JsonNode quickReplyNode : quickReplies) {
                    QuickReply quickReply = parseQuickReply(quickReplyNode);
                    quickRepliesList.add(quickReply);
                }

                shomiMessage.setQuickReply(quickRepliesList);
            }

            return shomiMessage;
        }

        private QuickReply parseQuickReply(JsonNode quickReplyNode) {
            QuickReply quickReply = new QuickReply();

            if (quickReplyNode.has("content_type")) {
                quickReply.setContentType(quickReplyNode.get("content_type").asText());
            }
            if (quickReplyNode.has("title")) {
                quickReply.setTitle(quickReplyNode.get("title").asText());
            }

            return quickReply;
        }

        @Override
        public JsonNode toJson(DialoxHistoryEvent object) throws IllegalStateException, IllegalArgumentException {
            throw new IllegalStateException("Json serialization not supported for DialoxHistoryEvent.");
        }
    }
}
