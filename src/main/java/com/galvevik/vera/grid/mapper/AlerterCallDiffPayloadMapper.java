/*
 * Parses a call-diff JSON message into an AlerterCallDiffPayload that holds a timestamp and two
 * maps of calls, "leaves" and "joins". Both maps are built by the same parseEntries routine. It
 * turns each keyed entry's "metas" array into AlerterCallMeta objects, and parseParty fills the
 * caller and callee. Any meta without both a channel UUID and a session id is discarded, and a
 * call left with no metas is dropped from its map. Parsing works in one direction only, and toJson
 * always throws.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.alerter.AlerterCall;
import com.galvevik.vera.grid.model.alerter.AlerterCallDiffPayload;
import com.galvevik.vera.grid.model.alerter.AlerterCallMeta;
import com.galvevik.vera.grid.model.alerter.AlerterCallParty;
import com.galvevik.vera.grid.model.alerter.AlerterUtils;
import com.galvevik.vera.grid.model.alerter.RingingStatus;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public enum AlerterCallDiffPayloadMapper implements JsonMapper<AlerterCallDiffPayload> {

	MAP {

		@Override
		public JsonNode toJson(AlerterCallDiffPayload object) {
			// Only deserialization is implemented, so any caller that tries to serialize a diff
			// fails immediately.
			throw new UnsupportedOperationException("Serialization not supported");
		}

		@Override
		public AlerterCallDiffPayload fromJson(JsonNode payload) {
			// Each top-level key is optional, and a missing key leaves that property of the new
			// payload unset rather than empty.
			final AlerterCallDiffPayload object = new AlerterCallDiffPayload();
			if (payload.has("timestamp")) {
				object.setTimestamp(payload.get("timestamp").asLong());
			}
			if (payload.has("leaves")) {
				object.setLeaves(parseEntries(payload.get("leaves")));
			}
			if (payload.has("joins")) {
				object.setJoins(parseEntries(payload.get("joins")));
			}
			return object;
		}

		// Expects an object keyed by call id, where each value has a "metas" array, and returns a
		// map keyed by the same ids. An entry that lacks "metas", has a non-array "metas", or
		// keeps no valid meta is left out, so the result can be smaller than the input or empty.
		private Map<String, AlerterCall> parseEntries(JsonNode entries) {
			final Map<String, AlerterCall> calls = new HashMap<>();
			for (Iterator<Entry<String, JsonNode>> node = entries.fields(); node.hasNext();) {
				final Entry<String, JsonNode> entry = node.next();
				final String key = entry.getKey();
				final JsonNode value_node = entry.getValue();
				if (value_node.has("metas")) {
					final JsonNode metas_node = value_node.get("metas");
					if (metas_node.isArray()) {
						final List<AlerterCallMeta> metas = new ArrayList<>();
						for (JsonNode meta_node : metas_node) {
							final AlerterCallMeta meta = new AlerterCallMeta();
							if (meta_node.has("start")) {
								meta.setStart(meta_node.get("start").asLong());
							}
							if (meta_node.has("ctype")) {
								meta.setCType(meta_node.get("ctype").asText());
							}
							if (meta_node.has("active_uri")) {
								meta.setActiveUri(meta_node.get("active_uri").asText());
							}
							if (meta_node.has("state")) {
								// The raw state text is translated to the model's state type by
								// AlerterUtils.resolveState, not stored as a string.
								meta.setState(AlerterUtils.resolveState(meta_node.get("state").asText()));
							}
							if (meta_node.has("session_id")) {
								meta.setSessionId(meta_node.get("session_id").asText());
							}
							if (meta_node.has("phx_ref")) {
								meta.setPhxRef(meta_node.get("phx_ref").asText());
							}
							if (meta_node.has("phx_ref_prev")) {
								meta.setPhxRefPrev(meta_node.get("phx_ref_prev").asText());
							}
							if (meta_node.has("channel_uuid")) {
								meta.setChannelUuid(meta_node.get("channel_uuid").asText());
							}
							// This key uses a hyphen, unlike the underscore keys around it, so a
							// rename must keep the exact spelling.
							if (meta_node.has("call-id")) {
								meta.setCallId(meta_node.get("call-id").asText());
							}
							if (meta_node.has("device")) {
								meta.setDevice(meta_node.get("device").asText());
							}
							if (meta_node.has("display_name")) {
								meta.setDisplayName(meta_node.get("display_name").asText());
							}
							if (meta_node.has("eavesdrop")) {
								meta.setEavesdrop(meta_node.get("eavesdrop").asText());
							}
							if (meta_node.has("gateway")) {
								meta.setGateway(meta_node.get("gateway").asText());
							}
							if (meta_node.has("recording")) {
								meta.setRecording(meta_node.get("recording").asText());
							}
							if (meta_node.has("held_by")) {
								meta.setHeldBy(meta_node.get("held_by").asText());
							}
							// Unlike the other fields, a JSON null here leaves passiveUri unset.
							// With has() alone, Jackson's asText() on a null node would store the
							// text "null".
							if (meta_node.hasNonNull("passive_uri")) {
								meta.setPassiveUri(meta_node.get("passive_uri").asText());
							}
							if (meta_node.has("caller")) {
								meta.setCaller(parseParty(meta_node.get("caller")));
							}
							if (meta_node.has("callee")) {
								meta.setCallee(parseParty(meta_node.get("callee")));
							}

							// Ringing is an object keyed by an arbitrary name, and each value
							// contributes an optional numeric code and text phrase to one
							// RingingStatus.
							if (meta_node.has("ringing")) {
								final JsonNode ringing_node = meta_node.get("ringing");
								final Map<String, RingingStatus> ringing = new HashMap<>();
								for (Iterator<Entry<String, JsonNode>> status_node = ringing_node.fields(); status_node
										.hasNext();) {
									final Entry<String, JsonNode> status_entry = status_node.next();

									final RingingStatus status = new RingingStatus();
									final JsonNode status_value_node = status_entry.getValue();
									if (status_value_node.has("code")) {
										status.setCode(status_value_node.get("code").asInt());
									}
									if (status_value_node.has("phrase")) {
										status.setPhrase(status_value_node.get("phrase").asText());
									}
									ringing.put(status_entry.getKey(), status);
								}
								meta.setRinging(ringing);
							}

							// A meta is kept only when channel_uuid and session_id are both
							// present and non-empty. For example, metas [{channel_uuid:"a",
							// session_id:"s"}, {channel_uuid:"b"}] keep only the first.
							if (meta.getChannelUuid() != null && !meta.getChannelUuid().isEmpty()
									&& meta.getSessionId() != null && !meta.getSessionId().isEmpty()) {
								metas.add(meta);
							}
						}
						// When every meta for a key was filtered out, no AlerterCall is created,
						// so consumers never see a call with an empty meta list.
						if (!metas.isEmpty()) {
							final AlerterCall call = new AlerterCall();
							call.setRcId(key);
							call.setMetas(metas);
							calls.put(key, call);
						}
					}
				}
			}
			return calls;
		}

		// Copies the optional party fields one by one, and any absent key leaves its property at
		// the AlerterCallParty default.
		private AlerterCallParty parseParty(JsonNode party_node) {
			final AlerterCallParty party = new AlerterCallParty();
			if (party_node.has("avatar")) {
				party.setAvatar(party_node.get("avatar").asText());
			}
			if (party_node.has("carrier_provided")) {
				party.setCarrierProvided(party_node.get("carrier_provided").asText());
			}
			if (party_node.has("display_name")) {
				party.setDisplayName(party_node.get("display_name").asText());
			}
			if (party_node.has("internal")) {
				party.setInternal(party_node.get("internal").asText());
			}
			if (party_node.has("prefix")) {
				party.setPrefix(party_node.get("prefix").asText());
			}
			if (party_node.has("privacy")) {
				// Privacy is true only when the value's text is "true" in any letter case, which
				// covers both a JSON boolean true and the string "TRUE". Any other value,
				// including "1", gives false.
				party.setPrivacy("true".equalsIgnoreCase(party_node.get("privacy").asText()));
			}
			if (party_node.has("user_provided")) {
				party.setUserProvided(party_node.get("user_provided").asText());
			}
			return party;
		}
	};
}
