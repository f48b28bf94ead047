/*
 * Translates between JSON and the reach model. It reads status names, manual override flags, call
 * forwards, overrides and device overrides from event and join payloads. It also builds request
 * bodies for setting status, caller id, device override, forwards and status overrides. The join
 * readers first check that the top-level status is ok and then read from the response object.
 * mapReachStatusFromJoinPayload combines those reads, plus mapForwardsEvent and mapReachOverrides
 * applied to response, into one ReachStatus. Every method is static and each builder makes a fresh
 * ObjectNode, so calls share nothing.
 */
package com.galvevik.vera.grid.mapper;

import android.text.TextUtils;

import com.galvevik.vera.grid.reach.ReachCallerID;
import com.galvevik.vera.grid.reach.ReachForwardModel;
import com.galvevik.vera.grid.reach.ReachOverridesModel;
import com.galvevik.vera.grid.reach.ReachStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReachMapper {

    private static final String ACTIVE_STATUS = "active_status";
    private static final String STATUS_OVERRIDE = "status_override";
    private static final String MANUAL_OVERRIDE = "manual_override";
    private static final String NAME = "name";
    private static final String DEVICE_OVERRIDE = "device_override";
    private static final String FORWARDS = "forwards";
    /**
     * The ON_ANSWER constants hold the onnoanswer keys, and those are the keys mapped to the
     * no-answer forward types.
     */
    private static final String FORWARD_EXT_ON_UNCODITIONAL = "ext_fwd_unconditional";
    private static final String FORWARD_EXT_ON_BUSY = "ext_fwd_onbusy";
    private static final String FORWARD_EXT_ON_ANSWER = "ext_fwd_onnoanswer";
    private static final String FORWARD_EXT_TIMEOUT = "ext_fwd_timeout";
    private static final String FORWARD_INT_ON_UNCODITIONAL = "int_fwd_unconditional";
    private static final String FORWARD_INT_ON_BUSY = "int_fwd_onbusy";
    private static final String FORWARD_INT_ON_ANSWER = "int_fwd_onnoanswer";
    private static final String FORMAT = "format";

    private static final String CALLER_ID = "callerid";
    private static final String SUPPRESSED = "suppressed";
    private static final String DEVICES = "devices";
    private static final String AVAILABLE_STATUSES = "available_statuses";
    private static final String OVERRIDES = "overrides";
    private static final String OCC_OVERRIDE = "occ_status";
    private static final String MEETING_OVERRIDE = "meeting_status";
    private static final String ROAMING_OVERRIDE = "roaming_status";
    private static final String CALLER_ID_OVERRIDE = "callerid_override";
    private static final String CALLER_ID_SUPPRESSED_OVERRIDE = "callerid_suppressed_override";
    private static final String STATUS_OVERRIDE_EXPIRE_TIME = "status_override_expire_time";
    private static final String ACTIVE_STATUS_OVERRIDE_TYPE = "active_status_override_type";


    public static final String DEVICE_OVERRIDE_SOFTPHONE = "softphone";
    public static final String DEVICE_OVERRIDE_MOBILE = "mobile";
    public static final String DEVICE_OVERRIDE_FIXED = "fixed";


    /**
     * The start, stop and plain status events share one shape, and each returns the name field as
     * text, so payload must contain name.
     */
    public static String mapStopStatusEvent(JsonNode payload) {
        return payload.get(NAME).asText();
    }

    public static String mapStartStatusEvent(JsonNode payload) {
        return payload.get(NAME).asText();
    }

    /**
     * manual_override must be present; a JSON null reads as false.
     */
    public static boolean mapManualOverride(JsonNode payload) {
        return payload.get(MANUAL_OVERRIDE).asBoolean();
    }

    public static String mapStatusEvent(JsonNode payload) {
        return payload.get(NAME).asText();
    }

    /**
     * Only the external keys are read, in the fixed order no-answer, busy, unconditional, timeout.
     * A key that is absent or holds an empty string adds nothing, so
     * {"forwards":{"ext_fwd_onbusy":"100","ext_fwd_onnoanswer":""}} yields one busy forward to
     * 100. The payload must not be null, and a missing forwards object gives an empty list.
     */
    public static ArrayList<ReachForwardModel> mapForwardsEvent(JsonNode payload) {
        ArrayList<ReachForwardModel> forwards = new ArrayList<>();

        JsonNode node = payload.get(FORWARDS);

        if (node != null) {
            if (node.has(FORWARD_EXT_ON_ANSWER)) {
                String number = node.get(FORWARD_EXT_ON_ANSWER).asText();
                if (!TextUtils.isEmpty(number)) {
                    forwards.add(new ReachForwardModel(ReachForwardModel.FORWARD_TYPE.FORWARD_ON_NO_ANSWER_EXTERNAL, number));
                }
            }

            if (node.has(FORWARD_EXT_ON_BUSY)) {
                String number = node.get(FORWARD_EXT_ON_BUSY).asText();
                if (!TextUtils.isEmpty(number)) {
                    forwards.add(new ReachForwardModel(ReachForwardModel.FORWARD_TYPE.FORWARD_ON_BUSY_EXTERNAL, number));
                }
            }

            if (node.has(FORWARD_EXT_ON_UNCODITIONAL)) {
                String number = node.get(FORWARD_EXT_ON_UNCODITIONAL).asText();
                if (!TextUtils.isEmpty(number)) {
                    forwards.add(new ReachForwardModel(ReachForwardModel.FORWARD_TYPE.FORWARD_ON_UNCONDITIONAL, number));
                }
            }

            // The timeout value is stored as the forward's number under type FORWARD_ON_TIMEOUT.
            if (node.has(FORWARD_EXT_TIMEOUT)) {
                String number = node.get(FORWARD_EXT_TIMEOUT).asText();
                if (!TextUtils.isEmpty(number)) {
                    forwards.add(new ReachForwardModel(ReachForwardModel.FORWARD_TYPE.FORWARD_ON_TIMEOUT, number));
                }
            }


        }

        return forwards;
    }

    /**
     * Only fields present in node are set, and the rest keep what the ReachOverridesModel
     * constructor gave them; a null node returns that untouched model.
     */
    public static ReachOverridesModel mapReachOverrides(JsonNode node) {
        ReachOverridesModel overridesModel = new ReachOverridesModel();

        if (node != null) {
            if (node.has(CALLER_ID_OVERRIDE)) {
                overridesModel.setCallerIdOverride(node.get(CALLER_ID_OVERRIDE).asText());
            }

            if (node.has(CALLER_ID_SUPPRESSED_OVERRIDE)) {
                overridesModel.setCallerIdSuppressedOverride(node.get(CALLER_ID_SUPPRESSED_OVERRIDE).asBoolean());
            }

            if (node.has(STATUS_OVERRIDE_EXPIRE_TIME)) {
                // A JSON null reads as the text null through asText, so both JSON null and the
                // string null in any letter case are stored as the empty string.
                if (node.get(STATUS_OVERRIDE_EXPIRE_TIME).asText().equalsIgnoreCase("null")) {
                    overridesModel.setStatusOverrideExpireTime("");
                } else {
                    overridesModel.setStatusOverrideExpireTime(node.get(STATUS_OVERRIDE_EXPIRE_TIME).asText());
                }

            }

            if (node.has(STATUS_OVERRIDE)) {
                overridesModel.setStatusOverride(node.get(STATUS_OVERRIDE).asText());
            }

            if (node.has(ROAMING_OVERRIDE)) {
                overridesModel.setRoamingStatus(node.get(ROAMING_OVERRIDE).asText());
            }

            if (node.has(MEETING_OVERRIDE)) {
                overridesModel.setMeetingStatus(node.get(MEETING_OVERRIDE).asText());
            }

        }


        return overridesModel;
    }

    /**
     * device_override must be present, because a missing key leaves node null before the type
     * check; a JSON null gives an empty list. Otherwise the text is split on commas without
     * trimming, so "softphone, mobile" gives ["softphone", " mobile"], and an empty string gives a
     * one-element list holding "".
     */
    public static ArrayList<String> mapDeviceOverride(JsonNode payload) {
        JsonNode node = payload.get(DEVICE_OVERRIDE);

        if (node.getNodeType() != JsonNodeType.NULL) {
            String[] split = node.asText().split(",");
            return new ArrayList<>(Arrays.asList(split));
        } else {
            return new ArrayList<>();
        }

    }


    /*============================== Init Message ============================*/

    public static String mapStatusFromJoinPayload(JsonNode payload) {
        // A null payload or a status other than ok gives the empty string; when status is ok,
        // response and its active_status must exist, and a JSON null active_status comes back as
        // the text null.
        if (payload == null) return "";

        JsonNode status = payload.get("status");
        if (status != null && status.asText().equals("ok")) {
            JsonNode response = payload.get("response");
            return response.get(ACTIVE_STATUS).asText();
        }

        return "";
    }

    public static ArrayList<String> mapAvailableStatusesFromJoinPayload(JsonNode payload) {
        if (payload == null) return new ArrayList<>();

        JsonNode status = payload.get("status");
        if (status != null && status.asText().equals("ok")) {
            JsonNode response = payload.get("response");

            // withArray returns the existing available_statuses array or adds an empty one to
            // response when absent, so the payload is changed in that case. An existing non-array
            // value makes it throw. textValue gives null for elements that are not strings, so a
            // number adds a null entry.
            ArrayNode statuses = response.withArray(AVAILABLE_STATUSES);
            ArrayList<String> stringList = new ArrayList<>();
            for (JsonNode arrayItem : statuses) {
                stringList.add(arrayItem.textValue());
            }
            return stringList;
        }

        return new ArrayList<>();
    }


    public static boolean mapManualOverrideFromJoinPayload(JsonNode payload) {
        if (payload == null) return false;

        JsonNode status = payload.get("status");
        if (status != null && status.asText().equals("ok")) {
            JsonNode response = payload.get("response");

            // path makes a missing manual_override read as false rather than failing.
            return response.path(MANUAL_OVERRIDE).asBoolean();
        }

        return false;
    }

    /**
     * Applies only the null-payload and status-ok test that gates the join readers.
     */
    public static boolean containsReachStatusInfo(JsonNode payload) {
        if (payload == null) return false;

        JsonNode status = payload.get("status");
        return status != null && status.asText().equals("ok");
    }

    /**
     * Builds the whole status from one join payload. Unlike the readers above, it requires a
     * status field. When status is ok, response must hold active_status, manual_override and
     * device_override; any of these may be JSON null, which keeps the default value or sets an
     * empty device list. A null payload or any status other than ok returns a fresh ReachStatus
     * unchanged.
     */
    public static ReachStatus mapReachStatusFromJoinPayload(JsonNode payload) {
        ReachStatus reachStatus = new ReachStatus();

        if (payload == null) return reachStatus;

        if (payload.get("status").asText().equals("ok")) {
            JsonNode response = payload.get("response");

            //Assign available statuses
            ArrayNode statuses = response.withArray(AVAILABLE_STATUSES);
            ArrayList<String> stringList = new ArrayList<>();
            for (JsonNode arrayItem : statuses) {
                stringList.add(arrayItem.textValue());
            }
            reachStatus.setAvailableStatuses(stringList);

            //Assign Active status
            JsonNode activeStatusNode = response.get(ACTIVE_STATUS);
            if (activeStatusNode.getNodeType() != JsonNodeType.NULL) {
                reachStatus.setActiveStatus(activeStatusNode.asText());
            }


            //Assign Manual Override
            JsonNode manualOverrideNode = response.get(MANUAL_OVERRIDE);
            if (manualOverrideNode.getNodeType() != JsonNodeType.NULL) {
                reachStatus.setManualOverride(manualOverrideNode.asBoolean());
            }


            // Forwards are read with response itself as the payload, so mapForwardsEvent looks at
            // response.forwards, and the results are appended to the list ReachStatus already
            // holds.
            reachStatus.getForwards().addAll(ReachMapper.mapForwardsEvent(response));

            //Assign Overrides
            JsonNode overridesNode = response.get(OVERRIDES);

            // overrides is optional; when it is absent, setOverrides is not called.
            if (overridesNode != null) {
                reachStatus.setOverrides(ReachMapper.mapReachOverrides(overridesNode));
            }

            //Assign Device Override
            JsonNode deviceOverride = response.get(DEVICE_OVERRIDE);
            // Same comma split as mapDeviceOverride, applied to the response object.
            if (deviceOverride.getNodeType() != JsonNodeType.NULL) {
                String[] split = deviceOverride.asText().split(",");
                reachStatus.setDeviceOverride(new ArrayList<>(Arrays.asList(split)));
            } else {
                reachStatus.setDeviceOverride(new ArrayList<>());
            }
        }

        return reachStatus;
    }

    /*============================== REACH STATUS ============================*/

    public static JsonNode mapStartStatusNode(String status) {

        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(NAME, status);

        return parent;
    }

    public static JsonNode mapCallerIDFormat(String format) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(FORMAT, format);

        return parent;
    }


    /**
     * suppressed is unboxed, so it must not be null. When it is true, only suppressed:true is sent
     * and number is ignored; otherwise only callerid is sent.
     */
    public static JsonNode mapSetCallerIdOverride(String number, Boolean suppressed) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        if (suppressed) {
            parent.put(SUPPRESSED, true);
        } else {
            parent.put(CALLER_ID, number);
        }

        return parent;
    }

    /**
     * Devices keep list order, so ["mobile","fixed"] gives {"devices":["mobile","fixed"]}; an
     * empty list sends an empty array.
     */
    public static JsonNode mapSetOverrideDeviceNode(ArrayList<String> deviceList) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode result = mapper.createObjectNode();

        ArrayNode devices = mapper.createArrayNode();
        for (String device : deviceList) {
            devices.add(device);
        }

        result.set(DEVICES, devices);

        return result;
    }

    /**
     * payload must hold a status field. When status is ok, each entry of response.callerids must
     * have category and callerid, and the result keeps their order; withArray adds an empty
     * callerids array when it is missing. Any other status gives an empty list.
     */
    public static List<ReachCallerID> mapCallerIDListFromJSONPayload(JsonNode payload) {
        ArrayList<ReachCallerID> list = new ArrayList<>();
        if (payload.get("status").asText().equals("ok")) {
            JsonNode response = payload.get("response");

            ArrayNode callerids = response.withArray("callerids");
            for (JsonNode arrayItem : callerids) {
                String category = arrayItem.get("category").asText();
                String callerID = arrayItem.get("callerid").asText();

                list.add(new ReachCallerID(category, callerID));
            }
        }

        return list;
    }

    /**
     * Unconditional forwards send an empty timeout string instead of leaving the key out.
     */
    public static JsonNode mapSetUnconditionalForwardOverride(String number) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode result = mapper.createObjectNode();

        result.put("type", "unconditional");
        result.put("destination", number);
        result.put("timeout", "");

        return result;
    }

    /**
     * duration is passed through unchanged as text under timeout.
     */
    public static JsonNode mapSetConditionalForwardOverride(String number, String duration) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode result = mapper.createObjectNode();

        result.put("type", "conditional");
        result.put("destination", number);
        result.put("timeout", duration);

        return result;
    }

    /**
     * expire_time is added only for a non-null, non-empty value, so ("away", "") sends just
     * {"name":"away"}.
     */
    public static JsonNode mapReachSetStatusOverride(String status, String expireTime) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode result = mapper.createObjectNode();

        result.put(NAME, status);

        if (expireTime != null && !expireTime.isEmpty()) {
            result.put("expire_time", expireTime);
        }

        return result;
    }

}
