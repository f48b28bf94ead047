/*
 * Serializes join parameters in one direction only. toJson writes the version under the
 * CommonJoinParams.VERSION key and nothing else, while fromJson always throws
 * IllegalStateException. MAP is the single enum constant, so callers share one stateless mapper.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.base.CommonJoinParams;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public enum CommonJoinParamsMapper implements JsonMapper<CommonJoinParams> {
  MAP {
    @Override
    public CommonJoinParams fromJson(JsonNode object) throws IllegalStateException, IllegalArgumentException {
      throw new IllegalStateException("Json serialization not supported for this type of data.");
    }

    @Override
    public JsonNode toJson(CommonJoinParams object) throws IllegalStateException, IllegalArgumentException {
      ObjectMapper objectMapper = new ObjectMapper();
      ObjectNode rootNode = objectMapper.createObjectNode();
      rootNode.put(CommonJoinParams.VERSION, object.getVersion());
      return rootNode;
    }
  };
}
