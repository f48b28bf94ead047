/*
 * Builds the JSON bodies that set or clear a site's time-plan override: set writes site_id and
 * timeplan_override, and unset writes site_id alone, each on a new ObjectNode.
 */
package com.galvevik.vera.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class TimePlansMapper {

    public final static String SITE_ID = "site_id";
    public final static String TIME_PLAN_OVERRIDE = "timeplan_override";

    public static JsonNode mapSetTimeMap(String siteId, String override) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        localNode.put(SITE_ID, siteId);
        // Jackson stores a null override as JSON null rather than leaving the key out.
        localNode.put(TIME_PLAN_OVERRIDE, override);
        return localNode;
    }

    public static JsonNode mapUnsetTimeMap(String siteId) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        localNode.put(SITE_ID, siteId);
        return localNode;
    }

}
