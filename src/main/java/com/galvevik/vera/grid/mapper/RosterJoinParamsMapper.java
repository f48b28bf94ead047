/*
 * Adapts roster join parameters to the JSON mapper contract in one direction only: toJson hands
 * the object to CommonJoinParamsMapper.MAP, while fromJson rejects every payload with
 * IllegalStateException.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.roster.RosterJoinParams;
import com.fasterxml.jackson.databind.JsonNode;

public enum RosterJoinParamsMapper implements JsonMapper<RosterJoinParams> {

    /**
     * Sole constant, so callers reach this mapper as RosterJoinParamsMapper.MAP.
     */
    MAP {

        @Override
        public RosterJoinParams fromJson(final JsonNode payload) throws IllegalStateException, IllegalArgumentException {
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        @Override
        public JsonNode toJson(final RosterJoinParams object) throws IllegalStateException, IllegalArgumentException {
            return CommonJoinParamsMapper.MAP.toJson(object);
        }
    };

}
