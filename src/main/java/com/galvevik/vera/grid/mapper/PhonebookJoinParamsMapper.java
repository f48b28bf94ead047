/*
 * Serializes phonebook join parameters by delegating to CommonJoinParamsMapper, so the output is
 * the same version-only object. Reading from JSON always throws IllegalStateException.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.phonebook.PhonebookJoinParams;
import com.fasterxml.jackson.databind.JsonNode;

public enum PhonebookJoinParamsMapper implements JsonMapper<PhonebookJoinParams> {
  MAP {
    @Override
    public PhonebookJoinParams fromJson(JsonNode object) throws IllegalStateException, IllegalArgumentException {
      throw new IllegalStateException("Json serialization not supported for this type of data.");
    }

    @Override
    public JsonNode toJson(PhonebookJoinParams object) throws IllegalStateException, IllegalArgumentException {
      // Passing the object straight through compiles because PhonebookJoinParams is a
      // CommonJoinParams.
      return CommonJoinParamsMapper.MAP.toJson(object);
    }
  };
}
