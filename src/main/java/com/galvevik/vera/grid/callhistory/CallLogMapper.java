/*
 * Turns a JSON payload into a CallHistoryDefault by copying every field of each call object into a
 * CallLog as text. A payload may carry a full "call_history" array, an "added" diff whose records
 * wrap each call under "value", or both; both lists are appended to the same result, history
 * first. Serialization back to JSON is not supported and throws.
 */
package com.galvevik.vera.grid.callhistory;

import android.util.Log;

import com.galvevik.vera.grid.callhistory.clients.CallHistoryDefault;
import com.galvevik.vera.grid.mapper.JsonMapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single-constant enum, so MAP serves as one shared mapper with no per-call state.
 */
public enum CallLogMapper implements JsonMapper<CallHistoryDefault> {
    MAP {
        private final String TAG = "CallLogMapper";

        @Override
        public CallHistoryDefault fromJson(JsonNode payload) throws IllegalStateException, IllegalArgumentException {
            Log.d(TAG, "fromJson() called with: payload = [" + payload + "]");
            CallHistoryDefault data = new CallHistoryDefault();

            // A payload with neither key yields an empty CallHistoryDefault.
            if (payload.has("call_history")) {
                JsonNode callsNode = payload.get("call_history");
                data.addCalls(parseCalls(callsNode));
            }
            if (payload.has("added")) {
                JsonNode addedNode = payload.get("added");
                List<CallLog> callLogs = parseCallHistoryDiff(addedNode);

                if (!callLogs.isEmpty()) data.addCalls(callLogs);
            }


            return data;
        }

        @Override
        public JsonNode toJson(CallHistoryDefault object) throws IllegalStateException, IllegalArgumentException {
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        // A node that is not an array yields an empty list rather than an error.
        private List<CallLog> parseCalls(JsonNode callsNode) {
            List<CallLog> calls = new ArrayList<>();
            if (callsNode.isArray()) {
                for (JsonNode callNode : callsNode) {
                    calls.add(parseCall(callNode));
                }
            }
            return calls;
        }

        private CallLog parseCall(JsonNode callNode) {
            CallLog call = new CallLog();
            Iterator<String> fieldNames = callNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = callNode.get(fieldName);

                // A JSON null becomes a null field; other values go through asText, so 42 is
                // stored as "42" and true as "true", while nested objects or arrays become "".
                if (fieldNode.isNull()) {
                    call.setFieldValue(fieldName, null);
                } else {
                String fieldValue = fieldNode.asText();
                call.setFieldValue(fieldName, fieldValue);
            }
            }
            return call;
        }

        public List<CallLog> parseCallHistoryDiff(JsonNode callHistoryDiffNode) {
            List<CallLog> callLogs = new ArrayList<>();
            if (callHistoryDiffNode.isArray()) {
                for (JsonNode recordNode : callHistoryDiffNode) {
                    // A record without "value" makes get return null, and parseCall then throws
                    // NullPointerException.
                    JsonNode valueNode = recordNode.get("value");
                    CallLog callLog = parseCall(valueNode);
                    callLogs.add(callLog);
                }
            }
            return callLogs;
        }


    }
}
