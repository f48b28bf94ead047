/*
 * Reads a call rejection from an envelope's payload into a RejectCallPayload, copying call_id,
 * phrase and code only when each key exists, so absent keys keep the object's defaults. The
 * payload must not be null, and code goes through asInt, so non-numeric text becomes 0.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.RejectCallPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

public class RejectCallPayloadMapper {

    public static RejectCallPayload mapToRejectCallPayload(Envelope envelope){
        RejectCallPayload callPayload = new RejectCallPayload();

        JsonNode payload = envelope.getPayload();

        if(payload.has("call_id")){
            callPayload.setCallId(payload.get("call_id").asText());
        }

        if(payload.has("phrase")){
            callPayload.setPhrase(payload.get("phrase").asText());
        }

        if(payload.has("code")){
            callPayload.setCode(payload.get("code").asInt());
        }

        return callPayload;
    }

}
