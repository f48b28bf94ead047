/*
 * Parses a device-diff JSON message into added and removed device maps keyed by device id. In both
 * sections, each entry's "path" array supplies the id as its first element. Added entries also
 * carry a type under "value", while removed entries yield only the id. Serialization is not
 * implemented and returns null.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.alerter.AlerterDevice;
import com.galvevik.vera.grid.model.alerter.AlerterDeviceDiffPayload;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum AlerterDeviceDiffPayloadMapper implements JsonMapper<AlerterDeviceDiffPayload> {

	MAP {

		@Override
		public JsonNode toJson(AlerterDeviceDiffPayload object)
				throws IllegalStateException, IllegalArgumentException
		{
			// No JSON form is produced, and callers get null rather than an exception.
			return null;
		}

		@Override
		public AlerterDeviceDiffPayload fromJson(JsonNode payload) throws IllegalStateException, IllegalArgumentException
		{
			final AlerterDeviceDiffPayload data = new AlerterDeviceDiffPayload();
			// A missing "added" or "removed" section leaves that side of the payload unset rather
			// than empty.
			if (payload.has("added")) {
				data.setAdd(parseAdded(payload.get("added")));
			}
			if (payload.has("removed")) {
				data.setRemove(parseRemoved(payload.get("removed")));
			}
			return data;
		}

		// Result keys come from path[0], not from the entry's own key. When two entries share the
		// same first path element, the later one replaces the earlier in the map.
		private Map<String, AlerterDevice> parseAdded(JsonNode added) {
			final Map<String, AlerterDevice> devices = new HashMap<>();
			for (Iterator<Map.Entry<String, JsonNode>> mapper = added.fields(); mapper.hasNext();) {
				final Map.Entry<String, JsonNode> mapping = mapper.next();
				final AlerterDevice device = new AlerterDevice();
				final JsonNode content = mapping.getValue();
				if (content.has("value")) {
					device.setType(content.get("value").get("type").asText());
				}

				// The type may be parsed, but the device is stored only when "path" is an array,
				// so entries without one are dropped.
				if (content.has("path")) {
					final JsonNode path = content.get("path");
					if (path.isArray()) {
						device.setId(path.get(0).asText());
						devices.put(device.getId(), device);
					}
				}
			}
			return devices;
		}

		// Removed devices get only an id from path[0], and their type stays unset.
		private Map<String, AlerterDevice> parseRemoved(JsonNode removed) {
			final Map<String, AlerterDevice> devices = new HashMap<>();
			for (Iterator<Map.Entry<String, JsonNode>> mapper = removed.fields(); mapper.hasNext();) {
				final Map.Entry<String, JsonNode> mapping = mapper.next();
				final JsonNode content = mapping.getValue();
				if (content.has("path")) {
					final JsonNode path = content.get("path");
					if (path.isArray()) {
						final AlerterDevice device = new AlerterDevice();
						device.setId(path.get(0).asText());
						devices.put(device.getId(), device);
					}
				}
			}
			return devices;
		}
	};
}
