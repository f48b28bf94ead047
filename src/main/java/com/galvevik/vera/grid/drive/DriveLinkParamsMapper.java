/*
 * Converts DriveLinkParams to JSON in one direction only: toJson writes an object holding just the
 * params' id under "id", while fromJson always throws IllegalStateException, so this mapper can't
 * read params back.
 */
package com.galvevik.vera.grid.drive;

import com.galvevik.vera.grid.mapper.JsonMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public enum DriveLinkParamsMapper implements JsonMapper<DriveLinkParams> {

    MAP {
        @Override
        public DriveLinkParams fromJson(JsonNode payload)
                throws IllegalStateException, IllegalArgumentException {

            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        @Override
        public JsonNode toJson(DriveLinkParams object)
                throws IllegalStateException, IllegalArgumentException {

            // A fresh ObjectMapper serves only to create the empty node; a null object throws
            // NullPointerException at getId.
            ObjectNode node = (new ObjectMapper()).createObjectNode();
            node.put("id", object.getId());

            return node;
        }
    }
}
