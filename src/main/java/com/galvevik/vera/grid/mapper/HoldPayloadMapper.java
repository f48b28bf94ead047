/*
 * Converts hold messages: mapHoldToPayload reads the call ID from an incoming envelope's payload,
 * and mapHoldToJsonNode builds the outgoing {call_id} body.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.HoldCallPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class HoldPayloadMapper {
  public static HoldCallPayload mapHoldToPayload(Envelope envelope) {
    HoldCallPayload payload = new HoldCallPayload();

    JsonNode jsonNode = envelope.getPayload();
    // A payload without call_id yields a HoldCallPayload whose call ID was never set.
    if(jsonNode.has("call_id")) {
      payload.setCallId(jsonNode.get("call_id").asText());
    }

    return payload;
  }

  public static JsonNode mapHoldToJsonNode(String callId) {
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode rootNode = objectMapper.createObjectNode();
    rootNode.put("call_id", callId);
    return rootNode;
  }
}
