/*
 * Maps media signalling messages for a call. mapToMediaPayload reads call_id, ice, sdp and signal
 * from an incoming envelope, and mapMediaToJsonNode builds the outgoing body.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.MediaPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class MediaPayloadMapper {
  public static MediaPayload mapToMediaPayload(Envelope envelope) {
    MediaPayload payload = new MediaPayload();
    JsonNode jsonNode = envelope.getPayload();

    if (jsonNode.has("call_id")) {
      payload.setCallId(jsonNode.get("call_id").asText());
    }

    // ice and sdp are set to null when absent, whereas call_id and signal are only set when
    // present.
    payload.setIce(jsonNode.get("ice") != null ? jsonNode.get("ice").asText() : null);
    payload.setSdp(jsonNode.get("sdp") != null ? jsonNode.get("sdp").asText() : null);

    if (jsonNode.has("signal")) {
      payload.setSignal(jsonNode.get("signal").asText());
    }

    return payload;
  }

  public static JsonNode mapMediaToJsonNode(MediaPayload mediaPayload) {
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode rootNode = objectMapper.createObjectNode();
    // The outgoing body carries call_id, signal and sdp; the ICE field of the payload is not
    // written.
    rootNode.put("call_id", mediaPayload.getCallId());
    rootNode.put("signal", mediaPayload.getSignal());
    rootNode.put("sdp", mediaPayload.getSdp());
    return rootNode;
  }
}
