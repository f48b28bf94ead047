/*
 * Turns a JSON response into a TimePlansFullPayload by walking response.sites, an object whose
 * field names are site ids. For each entry it builds one Site with its name, number, optional
 * active time plan, time plans and holidays. Results go into a HashMap keyed by UUID, so input
 * order is not kept, and entries whose key is not a UUID are dropped. Mapping runs one way only,
 * because toJson always throws. Both helpers return null instead of failing, so missing fields
 * become null values rather than errors.
 */
package com.galvevik.vera.grid.timeplans;

import com.galvevik.vera.grid.mapper.JsonMapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public enum TimePlansPayloadMapper implements JsonMapper<TimePlansFullPayload> {
    /**
     * The single enum constant gives one shared mapper instance with no instance fields.
     */
    MAP;

    private static final String RESPONSE = "response";
    private static final String SITES = "sites";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ACTIVE_TIME_PLAN = "active_timeplan";
    private static final String DESCRIPTION = "description";
    private static final String TIME_PLANS = "timeplans";
    private static final String TIME_PLANS_HOLIDAYS = "timeplan_holidays";
    private static final String TYPE = "type";

    @Override
    public TimePlansFullPayload fromJson(JsonNode json) throws IllegalStateException, IllegalArgumentException {
        // Only a null or non-object root is rejected; a missing level anywhere below it just
        // yields an empty site map.
        if (json == null || !json.isObject()) {
            throw new IllegalArgumentException("Payload must be a JSON object");
        }

        TimePlansFullPayload payload = new TimePlansFullPayload();

        Map<UUID, TimePlansFullPayload.Site> sitesMap = new HashMap<>();

        // path() returns a missing node instead of null, so absent response or sites keys fall
        // through to an empty map without a null check.
        JsonNode sitesNode = json.path(RESPONSE).path(SITES);
        if (sitesNode.isObject()) {
            // sites are keyed by site id, each containing name, number, active_timeplan, timeplans, timeplan_holidays
            Iterator<Map.Entry<String, JsonNode>> it = sitesNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                String siteIdStr = e.getKey();
                JsonNode siteNode = e.getValue();

                TimePlansFullPayload.Site site = new TimePlansFullPayload.Site();
                site.setName(asText(siteNode, NAME));
                site.setNumber(asText(siteNode, NUMBER));

                // gets active_timeplan from response->sites->[siteIdStr]->active_timeplan
                JsonNode activeNode = siteNode.path(ACTIVE_TIME_PLAN);

                // setActiveTimePlan is not called at all when active_timeplan is missing or is not
                // an object.
                if (activeNode.isObject()) {
                    TimePlansFullPayload.ActiveTimePlan activeTimePlan = new TimePlansFullPayload.ActiveTimePlan();
                    activeTimePlan.setName(asText(activeNode, NAME));
                    activeTimePlan.setDescription(asText(activeNode, DESCRIPTION));
                    activeTimePlan.setType(asText(activeNode, TYPE));
                    site.setActiveTimePlan(activeTimePlan);
                }

                // gets timeplans from response->sites->[siteIdStr]->timeplans
                JsonNode timePlansNode = siteNode.path(TIME_PLANS);
                if (timePlansNode.isArray()) {
                    List<TimePlansFullPayload.TimePlan> tps = new ArrayList<>();
                    // An element that is not an object has no fields, so asText returns null and
                    // the plan gets a null name and description.
                    for (JsonNode tpn : timePlansNode) {
                        TimePlansFullPayload.TimePlan tp = new TimePlansFullPayload.TimePlan();
                        tp.setName(asText(tpn, NAME));
                        tp.setDescription(asText(tpn, DESCRIPTION));
                        tps.add(tp);
                    }
                    site.setTimePlans(tps);
                } else {
                    // A missing or non-array timeplans value becomes an empty list, so this setter
                    // never receives null.
                    site.setTimePlans(Collections.<TimePlansFullPayload.TimePlan>emptyList());
                }

                // gets timeplan_holidays from response->sites->[siteIdStr]->timeplan_holidays
                JsonNode holidaysNode = siteNode.path(TIME_PLANS_HOLIDAYS);
                if (holidaysNode.isArray()) {
                    List<TimePlansFullPayload.TimePlanHoliday> hols = new ArrayList<>();

                    for (JsonNode hn : holidaysNode) {
                        TimePlansFullPayload.TimePlanHoliday h = new TimePlansFullPayload.TimePlanHoliday();
                        h.setName(asText(hn, NAME));
                        h.setDescription(asText(hn, DESCRIPTION));
                        hols.add(h);
                    }
                    site.setTimePlanHolidays(hols);
                } else {
                    site.setTimePlanHolidays(Collections.<TimePlansFullPayload.TimePlanHoliday>emptyList());
                }

                // The id is parsed only after the Site is built, so a key such as site-1 fails
                // parsing and the built Site is discarded.
                UUID siteId = tryParseUuid(siteIdStr);
                if (siteId == null) {
                    continue; // skip invalid id
                }
                site.setSiteId(siteId);
                sitesMap.put(siteId, site);
            }
        }

        payload.setSites(sitesMap);
        return payload;
    }

    @Override
    public JsonNode toJson(TimePlansFullPayload object) throws IllegalStateException, IllegalArgumentException {
        throw new UnsupportedOperationException("Serialization not supported");
    }

    private static String asText(JsonNode node, String fieldName) {
        if (node == null) return null;
        JsonNode v = node.get(fieldName);
        // Absent keys and JSON null both map to null; other nodes go through asText, so a numeric
        // number field 42 becomes the string 42.
        return (v == null || v.isNull()) ? null : v.asText();
    }

    private static UUID tryParseUuid(String s) {
        if (s == null) return null;
        try {
            // A malformed string throws IllegalArgumentException, which is turned into null so the
            // caller can skip the entry.
            return UUID.fromString(s);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
