/*
 * Reads an answer-call message's payload into an AnswerCallPayload, copying sdp, call_id, code,
 * phrase and provision only when each key is present.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.AnswerCallPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

public class AnswerCallPayloadMapper {

	/**
	 * Absent keys leave their fields at the AnswerCallPayload defaults. A non-numeric "code"
	 * becomes 0 through Jackson's asInt().
	 */
	public static AnswerCallPayload mapToAnswerCallPayload(Envelope message) {
		final AnswerCallPayload answer_call = new AnswerCallPayload();

		JsonNode payload = message.getPayload();
		if (payload.has("sdp"))
			answer_call.setSdp(payload.get("sdp").asText());

		if (payload.has("call_id"))
			answer_call.setCallId(payload.get("call_id").asText());

		if (payload.has("code"))
			answer_call.setCode(payload.get("code").asInt());

		if (payload.has("phrase"))
			answer_call.setPhrase(payload.get("phrase").asText());

		if (payload.has("provision"))
			answer_call.setProvision(payload.get("provision").asText());

		return answer_call;
	}

}
