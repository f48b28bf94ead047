/*
 * Builds the JSON request bodies for a conversation: a user message, a delete event, a history
 * page request and a summary edit. Each static method creates a fresh ObjectMapper and either
 * fills ObjectNodes directly or converts nested HashMaps with valueToTree. Key order in the
 * map-built bodies therefore follows HashMap iteration, not insertion.
 */
package com.galvevik.vera.grid.dialox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

public class DialoxRequestMapper {

    private static final String KEY_NEXT = "next";
    private static final String KEY_TEXT = "text";
    private static final String KEY_NAME = "name";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_TYPE = "type";
    private static final String NAME_DELETE = "$delete";
    private static final String TYPE_USER_EVENT = "user_event";
    private static final String TYPE_USER_MESSAGE = "user_message";

    /**
     * Produces {"type": "user_message", "payload": {"text": text}}, and ObjectNode.put writes a
     * null text as JSON null.
     */
    public static JsonNode mapUserMessageRequest(String text) {
        ObjectMapper objectMapper = new ObjectMapper();

        ObjectNode payload = objectMapper.createObjectNode();
        payload.put(KEY_TEXT, text);

        ObjectNode request = objectMapper.createObjectNode();
        request.put(KEY_TYPE, TYPE_USER_MESSAGE);
        request.set(KEY_PAYLOAD, payload);

        return request;
    }

    /**
     * Produces {"type": "user_event", "payload": {"name": "$delete"}}.
     */
    public static JsonNode mapDeleteRequest() {
        Map<String, Object> deletePayload = new HashMap<>();
        deletePayload.put(KEY_TYPE, TYPE_USER_EVENT);
        Map<String, String> namePayload = new HashMap<>();
        namePayload.put(KEY_NAME, NAME_DELETE);
        deletePayload.put(KEY_PAYLOAD, namePayload);
        return new ObjectMapper().valueToTree(deletePayload);
    }

    public static JsonNode mapGetHistoryRequest(String paginationToken) {
        ObjectMapper objectMapper = new ObjectMapper();

        ObjectNode request = objectMapper.createObjectNode();
        // A null token becomes "next": null rather than an absent key.
        request.put(KEY_NEXT, paginationToken);

        return request;
    }

    /**
     * The result nests a second payload: {"type": "user_event", "payload": {"name": "edit",
     * "payload": {"body": editText}}}.
     */
    public static JsonNode mapEditSummaryRequest(String editText) {
        Map<String, Object> editPayload = new HashMap<>();
        editPayload.put(KEY_TYPE, TYPE_USER_EVENT);
        Map<String, Object> namePayload = new HashMap<>();
        namePayload.put(KEY_NAME, "edit");

        Map<String, String> edit = new HashMap<>();
        edit.put("body", editText);
        namePayload.put("payload", edit);
        editPayload.put(KEY_PAYLOAD, namePayload);
        return new ObjectMapper().valueToTree(editPayload);
    }
}
