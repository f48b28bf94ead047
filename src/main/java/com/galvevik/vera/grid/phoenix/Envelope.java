package com.galvevik.vera.grid.phoenix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * One Phoenix v1 frame: {"topic", "event", "payload", "ref"}. A reply (event phx_reply) carries
 * {"status": "ok"|"error", "response": {...}} as its payload.
 */
public class Envelope {

    private final String topic;
    private final String event;
    private final JsonNode payload;
    private final String ref;

    /**
     * An empty envelope: no topic, event or ref, and an empty payload object.
     */
    public Envelope() {
        this(null, null, JsonNodeFactory.instance.objectNode(), null);
    }

    public Envelope(String topic, String event, JsonNode payload, String ref) {
        this.topic = topic;
        this.event = event;
        this.payload = payload;
        this.ref = ref;
    }

    public String getTopic() {
        return topic;
    }

    public String getEvent() {
        return event;
    }

    public JsonNode getPayload() {
        return payload;
    }

    public String getRef() {
        return ref;
    }

    /**
     * The "status" of a reply payload, or null when the payload has none.
     */
    String getResponseStatus() {
        JsonNode status = payload == null ? null : payload.get("status");
        return status == null || status.isNull() ? null : status.asText();
    }

    public String getFullPayloadAsString() {
        return String.valueOf(payload);
    }

    ObjectNode toJson() {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("topic", topic);
        node.put("event", event);
        node.set("payload", payload == null ? JsonNodeFactory.instance.objectNode() : payload);
        node.put("ref", ref);
        return node;
    }

    @Override
    public String toString() {
        return "Envelope{topic='" + topic + "', event='" + event + "', payload=" + payload
                + ", ref='" + ref + "'}";
    }
}
