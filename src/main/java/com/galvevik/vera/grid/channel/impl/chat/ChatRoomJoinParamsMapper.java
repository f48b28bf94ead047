/*
 * Serialises chat room join parameters for the socket join through the single MAP constant. Only
 * the outgoing direction is supported.
 */
package com.galvevik.vera.grid.channel.impl.chat;

import com.galvevik.vera.grid.base.CommonJoinParams;
import com.galvevik.vera.grid.mapper.JsonMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public enum ChatRoomJoinParamsMapper implements JsonMapper<ChatRoomJoinParameters> {

    MAP {
        @Override
        public ChatRoomJoinParameters fromJson(JsonNode payload) throws IllegalStateException, IllegalArgumentException {
            // Reading these parameters back is always rejected, so fromJson must not be called.
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        @Override
        public JsonNode toJson(ChatRoomJoinParameters object) throws IllegalStateException, IllegalArgumentException {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode jsonNode = mapper.createObjectNode();

            // For example, chat id abc and version 3.1 give an object with meeting_id set to abc
            // and the version under CommonJoinParams.VERSION. A null chat id is written as JSON
            // null.
            jsonNode.put(ChatRoomJoinParameters.CHAT_ID, object.getChatId());
            jsonNode.put(CommonJoinParams.VERSION, object.getVersion());

            return jsonNode;
        }
    }
}
