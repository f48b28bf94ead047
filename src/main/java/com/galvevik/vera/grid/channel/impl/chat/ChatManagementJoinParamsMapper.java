/*
 * Converts management join parameters to and from JSON through the single MAP constant. toJson
 * writes only the version, and fromJson reads only the user id found inside the reply's response
 * object.
 */
package com.galvevik.vera.grid.channel.impl.chat;

import com.galvevik.vera.grid.mapper.JsonMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public enum ChatManagementJoinParamsMapper implements JsonMapper<ChatManagementJoinParams> {

    MAP {
        @Override
        public ChatManagementJoinParams fromJson(JsonNode payload) throws IllegalStateException, IllegalArgumentException {
            ChatManagementJoinParams params = new ChatManagementJoinParams();

            JsonNode response = payload.get(ChatManagementJoinParams.RESPONSE);

            // If the reply has no response object, or no user_id inside it, the result has a null
            // user id and the version set by the no-argument constructor.
            if(response != null){
                if(response.has(ChatManagementJoinParams.USER_ID)) {
                    // asText turns a numeric user_id into its text form.
                    params.setUserId(response.get(ChatManagementJoinParams.USER_ID).asText());
                }
            }

            return params;
        }

        @Override
        public JsonNode toJson(ChatManagementJoinParams object) throws IllegalStateException, IllegalArgumentException {
            // A new ObjectMapper is built on each call, and the user id is never written.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode jsonNode = mapper.createObjectNode();

            jsonNode.put(ChatManagementJoinParams.VERSION, object.getVersion());

            return jsonNode;
        }
    }
}
