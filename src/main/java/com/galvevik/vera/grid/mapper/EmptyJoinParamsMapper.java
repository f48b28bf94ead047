/*
 * Serializes empty join parameters into the same single-field object that CommonJoinParamsMapper
 * produces, holding only the version under CommonJoinParams.VERSION. Reading is not supported:
 * fromJson always throws IllegalStateException. The lone MAP constant serves as a shared stateless
 * instance.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.base.CommonJoinParams;
import com.galvevik.vera.grid.base.EmptyJoinParams;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public enum EmptyJoinParamsMapper implements JsonMapper<EmptyJoinParams> {
  MAP {
    @Override
    public CommonJoinParams fromJson(JsonNode object) throws IllegalStateException, IllegalArgumentException {
      throw new IllegalStateException("Json serialization not supported for this type of data.");
    }

    @Override
    public JsonNode toJson(EmptyJoinParams object) throws IllegalStateException, IllegalArgumentException {
      ObjectMapper objectMapper = new ObjectMapper();
      ObjectNode rootNode = objectMapper.createObjectNode();
      rootNode.put(CommonJoinParams.VERSION, object.getVersion());
      return rootNode;
    }
  };
}
