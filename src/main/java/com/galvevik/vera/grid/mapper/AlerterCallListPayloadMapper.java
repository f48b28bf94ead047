/*
 * Parses a full call-list snapshot, nested under a "response" object, into an
 * AlerterCallListPayload. The snapshot holds a timestamp, a device map keyed by device id, and a
 * call map keyed by call id. Calls are built from "metas" arrays with the same field mapping and
 * the same filter as the diff parser, using a private parseParty for caller and callee. The
 * timestamp and both maps are always set on the result, even when "response" is missing. In that
 * case they are 0 and empty maps.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.alerter.AlerterCall;
import com.galvevik.vera.grid.model.alerter.AlerterCallListPayload;
import com.galvevik.vera.grid.model.alerter.AlerterCallMeta;
import com.galvevik.vera.grid.model.alerter.AlerterCallParty;
import com.galvevik.vera.grid.model.alerter.AlerterDevice;
import com.galvevik.vera.grid.model.alerter.AlerterUtils;
import com.galvevik.vera.grid.model.alerter.RingingStatus;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public enum AlerterCallListPayloadMapper implements JsonMapper<AlerterCallListPayload> {

	MAP {

		@Override
		public JsonNode toJson(AlerterCallListPayload object)
				throws IllegalStateException, IllegalArgumentException
		{
			// Serialization is not implemented, and this returns null instead of throwing, so
			// callers must handle a null node.
			return null;
		}

		@Override
		public AlerterCallListPayload fromJson(JsonNode payload) throws IllegalStateException, IllegalArgumentException
		{
			// The accumulators start as defaults (timestamp 0 and empty maps) so the payload is
			// fully populated whatever parts of the input are missing.
			final AlerterCallListPayload data = new AlerterCallListPayload();
			long timestamp = 0l;
			final Map<String, AlerterDevice> device_list = new HashMap<>();
			final HashMap<String, AlerterCall> call_list = new HashMap<>();
			if (payload.has("response")) {
				final JsonNode response = payload.get("response");
				if (response.has("timestamp")) {
					timestamp = response.get("timestamp").asLong();
				}
				// Each device_list entry becomes an AlerterDevice whose id is the entry key. An
				// entry without a "type" field is skipped entirely.
				if (response.has("device_list")) {
					for (Iterator<Map.Entry<String, JsonNode>> mapper = response.get("device_list").fields();
							mapper.hasNext();)
					{
						final Map.Entry<String, JsonNode> mapping = mapper.next();
						final String id = mapping.getKey();
						final JsonNode content = mapping.getValue();
						if (content.has("type")) {
							final String type = content.get("type").asText();
							final AlerterDevice device = new AlerterDevice();
							device.setId(id);
							device.setType(type);
							device_list.put(id, device);
						}
					}
				}
				// The call_list values have the same shape as the entries in a call diff: an
				// object per call id containing a "metas" array.
				if (response.has("call_list")) {
					for (Iterator<Map.Entry<String, JsonNode>> mapper = response.get("call_list").fields();
							mapper.hasNext();)
					{
						final Map.Entry<String, JsonNode> mapping = mapper.next();
						final String rc_id = mapping.getKey();
						final JsonNode list = mapping.getValue();
						if (list.has("metas")) {
							final List<AlerterCallMeta> metas = new ArrayList<>();
							final JsonNode meta_nodes = list.get("metas");
							if (meta_nodes.isArray()) {
								for (JsonNode meta_node : meta_nodes) {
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
										// State text goes through AlerterUtils.resolveState, so
										// the meta stores the resolved state value rather than the
										// raw string.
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
									// The call id key is spelled with a hyphen, unlike the
									// neighbouring underscore keys.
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
									if (meta_node.has("held_by")) {
										meta.setHeldBy(meta_node.get("held_by").asText());
									}
									// hasNonNull keeps a JSON null from becoming the literal text
									// "null" via asText(), leaving passiveUri unset instead.
									if (meta_node.hasNonNull("passive_uri")) {
										meta.setPassiveUri(meta_node.get("passive_uri").asText());
									}
									if (meta_node.has("caller")) {
										meta.setCaller(parseParty(meta_node.get("caller")));
									}
									if (meta_node.has("callee")) {
										meta.setCallee(parseParty(meta_node.get("callee")));
									}

									// Each ringing field becomes a RingingStatus keyed by that
									// field's name, with code and phrase filled only when present.
									if (meta_node.has("ringing")) {
										final JsonNode ringing_node = meta_node.get("ringing");
										final Map<String, RingingStatus> ringing = new HashMap<>();
										for (Iterator<Entry<String, JsonNode>> status_node = ringing_node
												.fields(); status_node
														.hasNext();)
										{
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

									// Metas missing a non-empty channel_uuid or session_id are
									// dropped before the call is assembled.
									if (meta.getChannelUuid() != null && !meta.getChannelUuid().isEmpty()
											&& meta.getSessionId() != null && !meta.getSessionId().isEmpty()) {
										metas.add(meta);
									}
								}
								// A call id whose metas were all filtered out does not appear in
								// the call list at all.
								if (!metas.isEmpty()) {
									final AlerterCall call = new AlerterCall();
									call.setRcId(rc_id);
									call.setMetas(metas);
									call_list.put(rc_id, call);
								}
							}
						}
					}
				}
			}
			// The fields are assigned after parsing so that an absent or partial response still
			// yields a payload with non-null maps.
			data.setTimestamp(timestamp);
			data.setDeviceList(device_list);
			data.setCallList(call_list);
			return data;
		}

		// Maps the optional party fields. Privacy becomes true only for the text "true" in any
		// letter case.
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
				party.setPrivacy("true".equalsIgnoreCase(party_node.get("privacy").asText()));
			}
			if (party_node.has("user_provided")) {
				party.setUserProvided(party_node.get("user_provided").asText());
			}
			return party;
		}
	};
}
