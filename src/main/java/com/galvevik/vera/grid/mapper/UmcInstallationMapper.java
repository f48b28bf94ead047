/*
 * Builds the JSON bodies that link or unlink an msub with a call strategy and device name, and
 * parses the link reply into MSubResponse. The strategy constants are literal values a caller can
 * pass as strategy; mapLinkMSubToJsonNode writes whatever string it receives without checking it
 * against them.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.sip.MSubResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class UmcInstallationMapper {

    public final static String CALL_STRATEGY = "strategy";
    public final static String DEVICE_NAME = "name";
    public static final String GSM_ONLY_STRATEGY = "gsm-only";
    public static final String VOIP_ONLY_STRATEGY = "voip-only";
    public static final String GSM_FIRST_STRATEGY = "gsm-first";
    public static final String VOIP_FIRST_STRATEGY = "voip-first";
    public static final String MOBILE_CHANNEL = "msub";

    public static JsonNode mapLinkMSubToJsonNode(String msub, String strategy, String name) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        localNode.put(MOBILE_CHANNEL, msub);
        localNode.put(CALL_STRATEGY, strategy);
        localNode.put(DEVICE_NAME, name);
        return localNode;
    }

    public static JsonNode mapUnlinkMSubToJsonNode(String msub) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        localNode.put(MOBILE_CHANNEL, msub);
        return localNode;
    }

    /**
     * Takes raw JSON text, not a JsonNode, and lets Jackson bind it to MSubResponse; callers must
     * handle a null result.
     */
    public static MSubResponse mapMSubLink(String jsonNode){
        ObjectMapper objectMapper = new ObjectMapper();
        MSubResponse mSubResponse = null;
        try {
            mSubResponse = objectMapper.readValue(jsonNode, MSubResponse.class);
        }catch (Exception e) {
            // unparsable input yields null
        }
        return mSubResponse;
    }
}
