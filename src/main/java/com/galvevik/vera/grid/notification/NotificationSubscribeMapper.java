/*
 * Builds Jackson JSON bodies for push subscriptions: service, token and vendor to subscribe; the
 * service alone, or an empty object, to unsubscribe.
 */
package com.galvevik.vera.grid.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class NotificationSubscribeMapper {

	private static final String SERVICE = "service", TOKEN = "token", VENDOR = "vendor";

	/**
	 * Returns {"service":s,"token":t,"vendor":v} from the three arguments. Each call creates a new
	 * ObjectMapper.
	 */
	public static JsonNode mapNotificationSubscribe(final String service,
											   final String token,
											   final String vendor) {

		final ObjectNode objectNode = new ObjectMapper().createObjectNode();

		objectNode.put(SERVICE, service);

		objectNode.put(TOKEN, token);

		objectNode.put(VENDOR, vendor);

		return objectNode;
	}

	public static JsonNode mapNotificationUnsubscribe(final String service) {

		final ObjectNode objectNode = new ObjectMapper().createObjectNode();

		objectNode.put(SERVICE, service);

		return objectNode;
	}

	/**
	 * Returns an empty object {}, for unsubscribing without naming a service.
	 */
	public static JsonNode mapNotificationUnsubscribe() {

		final ObjectNode objectNode = new ObjectMapper().createObjectNode();

		return objectNode;
	}
}
