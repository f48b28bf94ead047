/*
 * Reads the JSON payload of a cancel-call envelope into a CancelCallPayload. call_id, phrase and
 * code are each copied only when their key is present, so a missing key leaves that field at its
 * default rather than setting it to null.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.CancelCallPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

public class CancelCallPayloadMapper {

    public static CancelCallPayload mapToCancelCallPayload(Envelope envelope) {
        CancelCallPayload cancelCallPayload = new CancelCallPayload();
        JsonNode payloadJson = envelope.getPayload();

        if(payloadJson.has("call_id")) {
            cancelCallPayload.setCallId(payloadJson.get("call_id"). asText());
        }

        if(payloadJson.has("phrase")) {
            cancelCallPayload.setPhrase(payloadJson.get("phrase").asText());
        }

        if(payloadJson.has("code")) {
            // asInt returns 0 when code holds something that cannot be read as a number.
            cancelCallPayload.setCode(payloadJson.get("code").asInt());
        }

        return cancelCallPayload;
    }
}
