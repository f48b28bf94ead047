/*
 * Reads SIP credentials out of a reply whose response object holds password and umc_channel; if
 * response or either field is missing, get returns null and the next call throws
 * NullPointerException.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.sip.SipCredentials;
import com.fasterxml.jackson.databind.JsonNode;

public class UmcInstallationPayloadMapper {

    public static SipCredentials mapSIPUser(JsonNode jsonNode) {
        SipCredentials credentials = new SipCredentials();
        JsonNode child = jsonNode.get("response");
        credentials.setPassword(child.get("password").asText());
        credentials.setUmcChannel(child.get("umc_channel").asText());
        return credentials;
    }

}
