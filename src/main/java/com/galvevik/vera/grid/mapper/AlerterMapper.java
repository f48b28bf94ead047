/*
 * Builds small outgoing JSON command bodies for call-control actions such as hangup, recording,
 * hold, transfer, answer, device switch and starting a call. Each static method creates a fresh
 * ObjectNode and fills it with the channel UUID and the action's extra fields. The public
 * constants give the shared key names for those extras.
 */
package com.galvevik.vera.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class AlerterMapper {
	/**
	 * Key names reused across the builders below, so that every command spells its extra fields
	 * the same way.
	 */
	public static final String STRATEGY = "strategy";
	public static final String DEVICE_TYPE = "devicetype";
	public static final String TO = "to";
	public static final String FROM = "from";
	public static final String DESTINATION = "destination";

	/**
	 * Produces {"channel_uuid": ...}, the only field a hangup command carries.
	 */
	public static JsonNode mapHangupToJsonNode(String channel_uuid) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);

		return node;
	}

	/**
	 * Adds a "signal" value next to the channel UUID to describe the recording action.
	 */
	public static JsonNode mapRecordingToJsonNode(String channel_uuid, String signal) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);
		node.put("signal", signal);

		return node;
	}

	/**
	 * Same single-field body as hangup, toggle and conference, and the command type is carried
	 * elsewhere.
	 */
	public static JsonNode mapHoldUnholdToJsonNode(String channel_uuid) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);

		return node;
	}

	/**
	 * Transfer, call and answer all produce the same two-field body of channel UUID plus
	 * "destination".
	 */
	public static JsonNode mapTransferToJsonNode(String channel_uuid, String destination) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);
		node.put(DESTINATION, destination);

		return node;
	}

	public static JsonNode mapCallToJsonNode(String channel_uuid, String destination) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);
		node.put(DESTINATION, destination);

		return node;
	}

	public static JsonNode mapAnswerToJsonNode(String channel_uuid, String destination) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);
		node.put(DESTINATION, destination);

		return node;
	}

	public static JsonNode mapToggleToJsonNode(String channel_uuid) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);

		return node;
	}

	public static JsonNode mapConferenceToJsonNode(String channel_uuid) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);

		return node;
	}

	/**
	 * Device switch names a target destination and the device type under the "devicetype" key.
	 */
	public static JsonNode mapDevswitchToJsonNode(String channel_uuid, String destination, String deviceType) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);
		node.put(DESTINATION, destination);
		node.put(DEVICE_TYPE, deviceType);

		return node;
	}

	/**
	 * Variant of device switch that sends a "strategy" value in place of a destination.
	 */
	public static JsonNode mapDevswitchStrategyToJsonNode(String channel_uuid, String strategy, String deviceType) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("channel_uuid", channel_uuid);
		node.put(STRATEGY, strategy);
		node.put(DEVICE_TYPE, deviceType);

		return node;
	}

	/**
	 * Has no channel UUID. The deviceType argument is written under "to" and the destination
	 * argument under "from".
	 */
	public static JsonNode mapMakeCallToJsonNode(String deviceType, String destination) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put(TO, deviceType);
		node.put(FROM, destination);

		return node;
	}
}
