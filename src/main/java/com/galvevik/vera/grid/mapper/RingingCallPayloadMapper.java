/*
 * Reads a ringing-call event from an envelope's payload into a RingingCallPayload, setting call_id
 * and session_id only when each key exists. The payload must not be null, and a JSON null value is
 * copied as the text null.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.RingingCallPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

public class RingingCallPayloadMapper {

    public static RingingCallPayload mapToRingingCallPayload(Envelope envelope){
        RingingCallPayload callPayload = new RingingCallPayload();

        JsonNode payload = envelope.getPayload();

        if(payload.has("call_id")){
            callPayload.setCallId(payload.get("call_id").asText());
        }

        if(payload.has("session_id")){
            callPayload.setSessionId(payload.get("session_id").asText());
        }

        return callPayload;
    }

}
