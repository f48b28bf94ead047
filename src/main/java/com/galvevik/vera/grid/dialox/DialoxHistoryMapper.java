/*
 * Parses a history response into a DialoxHistory by passing each element of the events array to
 * DialoxHistoryEventMapper.MAP and copying the pagination token. Serialization is not supported.
 */
package com.galvevik.vera.grid.dialox;

import com.galvevik.vera.grid.mapper.JsonMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

public enum DialoxHistoryMapper implements JsonMapper<DialoxHistory> {

    MAP {
        @Override
        public DialoxHistory fromJson(JsonNode payload) throws IllegalStateException, IllegalArgumentException {
            DialoxHistory dialoxHistory = new DialoxHistory();

            // Accepts both a wrapped shape and a bare one, so {"response": {"events": [...],
            // "next": "t"}} and {"events": [...], "next": "t"} are read the same way.
            if (payload.has(DialoxHistory.RESPONSE)) {
                payload = payload.get(DialoxHistory.RESPONSE);
            }

            // With no events array, the history keeps its empty list rather than null.
            if (payload.has(DialoxHistory.EVENTS) && payload.get(DialoxHistory.EVENTS).isArray()) {
                ArrayNode eventsArray = (ArrayNode) payload.get(DialoxHistory.EVENTS);
                List<DialoxHistoryEvent> events = new ArrayList<>();
                for (JsonNode eventNode : eventsArray) {
                    DialoxHistoryEvent event = DialoxHistoryEventMapper.MAP.fromJson(eventNode);
                    events.add(event);
                }
                dialoxHistory.setEvents(events);
            }
            // A missing or JSON null next leaves next as null rather than the text "null".
            if (payload.has(DialoxHistory.NEXT) && !payload.get(DialoxHistory.NEXT).isNull()) {
                dialoxHistory.setNext(payload.get(DialoxHistory.NEXT).asText());
            }
            return dialoxHistory;
        }

        @Override
        public JsonNode toJson(DialoxHistory object) throws IllegalStateException, IllegalArgumentException {
            throw new IllegalStateException("Json serialization not supported for DialoxHistory.");
        }
    };
}
