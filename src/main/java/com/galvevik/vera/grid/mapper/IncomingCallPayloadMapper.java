/*
 * Turns an incoming call envelope into an IncomingCallPayload. It copies the SDP and the call and
 * session IDs, plus the caller's userinfo and display name from the nested from object.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.IncomingCallPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

public class IncomingCallPayloadMapper {
  public static IncomingCallPayload mapToIncomingCallPayload(Envelope envelope) {
    IncomingCallPayload payload = new IncomingCallPayload();
    JsonNode jsonNode = envelope.getPayload();
    if(jsonNode.has("sdp")) {
      payload.setSdp(jsonNode.get("sdp").asText());
    } else {
      payload.setSdp("");
    }

    if(jsonNode.has("call_id")) {
      payload.setCallId(jsonNode.get("call_id").asText());
    }

    if(jsonNode.has("session_id")) {
      payload.setSessionId(jsonNode.get("session_id").asText());
    }

    if(jsonNode.has("from")) {
     JsonNode from =  jsonNode.get("from");
     if(from.has("userinfo")) {
       payload.setUserInfo(from.get("userinfo").asText());
     }

     // The display name sits two levels deep, at from.params.display-name, and each level is
     // checked with has before it is read.
     if(from.has("params")){
       JsonNode params = from.get("params");
       if(params.has("display-name")) {
         payload.setDisplayName(params.get("display-name").asText());
       }
     }
    }

    return payload;
  }
}
