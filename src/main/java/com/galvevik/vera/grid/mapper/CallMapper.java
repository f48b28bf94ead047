/*
 * Builds the Jackson JSON payloads sent to the Grid server over the websocket for each step of a
 * call: the offer, the answer, and the cancel, bye, ringing and reject signals. Each static method
 * creates its own ObjectMapper and a fresh node, so nothing is shared between calls and they can
 * be used in any order.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.model.GridCall;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Here we map a GridCall model or a call id to a websocket compatible
 * JsonNode for the Grid service server
 */
public class CallMapper {

    /**
     * The offer carries the call id, both parties' SIP URIs and the local SDP, and always sets ice
     * to true.
     */
    public static JsonNode mapCallToJsonNode(GridCall call) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("call_id", call.getCallId());
        node.put("from", call.getLocal().getSipUri());
        node.put("to", call.getRemote().getSipUri());
        node.put("sdp", call.getSdpLocal());
        node.put("ice", true);
        return node;
    }

    /**
     * The answer leaves out the parties and the ice flag and sends only the call id and the local
     * SDP.
     */
    public static JsonNode mapAnswerToJsonNode(GridCall call) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("call_id", call.getCallId());
        node.put("sdp", call.getSdpLocal());
        return node;
    }

    /**
     * Cancel, bye and ringing build identical nodes holding only the call id, so which signal is
     * meant depends entirely on how the caller sends the node.
     */
    public static JsonNode mapCancelToJsonNode(String callId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("call_id", callId);
        return node;
    }

    public static JsonNode mapByeToJsonNode(String callId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("call_id", callId);
        return node;
    }

    public static JsonNode mapRingingToJsonNode(String callId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("call_id", callId);
        return node;
    }

    public static JsonNode mapRejectToJsonNode(String callId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("call_id", callId);
        // A rejection is always sent as SIP status 486 with that status's standard reason phrase.
        node.put("reject", 486);
        node.put("phrase", "Busy Here");
        return node;
    }
}
