/*
 * Contract for a two-way mapper between a model type T and a Jackson JsonNode.
 */
package com.galvevik.vera.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

public interface JsonMapper<T> {
  T fromJson(JsonNode object) throws IllegalStateException, IllegalArgumentException;

  JsonNode toJson(T object) throws IllegalStateException, IllegalArgumentException;
}
