/*
 * Builds the two call-forwarding request bodies. Both carry the current call under call_id. A join
 * forward names the other call under "with", while a blind forward names it under "destination",
 * so the key, not the values, tells the two requests apart.
 */
package com.galvevik.vera.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ForwardMapper {
  public static JsonNode mapForwardJoinToJsonNode(String currentCallId, String targetCallId){
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode rootNode = objectMapper.createObjectNode();
    rootNode.put("call_id", currentCallId);
    rootNode.put("with", targetCallId);
    return rootNode;
  }

  public static JsonNode mapForwardBlindToJsonNode(String currentCallId, String targetCallId){
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode rootNode = objectMapper.createObjectNode();
    rootNode.put("call_id", currentCallId);
    rootNode.put("destination", targetCallId);
    return rootNode;
  }
}
