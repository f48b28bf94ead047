/*
 * Extracts the member and meeting IDs from the reply to a chat room join; both are read from the
 * payload's response object.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.chat.ChatRoomJoinPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

public class ChatRoomJoinPayloadMapper {
  public static ChatRoomJoinPayload mapToChatRoomJoinPayload(Envelope envelope) {
    ChatRoomJoinPayload payload = new ChatRoomJoinPayload();
    
    JsonNode jsonObject = envelope.getPayload().get("response");
    // Without a response object, the payload is returned with neither ID set. With one, both keys
    // must be present, or asText is called on null.
    if (jsonObject != null) {
      payload.setMemberId(jsonObject.get("member_id").asText());
      payload.setMeetingId(jsonObject.get("meeting_id").asText());
    }
    return payload;
  }
}
