/*
 * Reads a bye message's payload into a ByeCallPayload with call id, phrase and numeric code.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.ByeCallPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

public class ByeCallPayloadMapper {

	/**
	 * Each field is copied only when present. A non-numeric "code" is read as 0 by asInt().
	 */
	public static ByeCallPayload mapToByeCallPayload(Envelope message) {
		final ByeCallPayload bye_call = new ByeCallPayload();
		
		JsonNode payload = message.getPayload();
		if (payload.has("call_id"))
			bye_call.setCallId(payload.get("call_id").asText());

		if (payload.has("phrase"))
			bye_call.setPhrase(payload.get("phrase").asText());

		if (payload.has("code"))
			bye_call.setCode(payload.get("code").asInt());

		return bye_call;
	}

}
