/*
 * Builds the Jackson request body for fetching chat history, holding a page size, an optional
 * starting message id and a direction flag.
 */
package com.galvevik.vera.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * This class is responsible for mapping the Java payloads to Json
 */
public class ChatHistoryMapper {
    private static final String LIMIT = "limit";
    private static final String MESSAGE_ID = "from_message";
    private static final String REVERSE = "reverse";

    public static JsonNode mapGetHistory(int limit, String messageId, boolean reverse) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put(LIMIT, limit);

        // With no message id the from_message key is left out, so mapGetHistory(50, null, true)
        // gives {"limit":50,"reverse":true}.
        if (messageId != null) {
            node.put(MESSAGE_ID, messageId);
        }

        node.put(REVERSE, reverse);
        return node;
    }
}
