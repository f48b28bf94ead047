/*
 * Builds small single-level Jackson object nodes, each holding one settings or presence value
 * under a fixed key. Every method creates its own ObjectMapper and keeps no state.
 */
package com.galvevik.vera.grid.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Objects;

public class SettingsPresenceMapper {

    public static final String JOB_TITLE = "job_title";
    public static final String PRESENCE_HIDE = "presence_hide";

    public static JsonNode mapPresenceState(String presenceState) {
        return new ObjectMapper()
                .createObjectNode()
                .put(PRESENCE_HIDE, presenceState);
    }

    /**
     * For the status "online" the node stays empty. Any other status, null included, yields both
     * persist_status and status fields.
     */
    public static JsonNode mapPresencePersist(String presenceState, Boolean persistState) {
        ObjectNode node = new ObjectMapper().createObjectNode();
        if(! Objects.equals(presenceState, "online")) {
            node.put("persist_status", persistState);
            node.put("status", presenceState);
        }

        return node;
    }

    public static JsonNode mapPresenceSubStatus(String presenceState) {
        ObjectNode node = new ObjectMapper().createObjectNode();
        node.put("sub_status", presenceState);
        return node;
    }

    public static JsonNode mapJobTitle(String jobTitle) {
        return new ObjectMapper()
                .createObjectNode()
                .put(JOB_TITLE, jobTitle);
    }

    /**
     * Writes the flag as the string "true" or "false", the text SettingsState.isAutoEmailEnabled
     * compares against. autoEmail must be non-null, since toString is called on it.
     */
    public static JsonNode mapAutoEmail(Boolean autoEmail) {
        return new ObjectMapper()
                .createObjectNode()
                .put("shomi_auto_email", autoEmail.toString());
    }

    public static JsonNode mapAutoCRM(Boolean autoCRM) {
        return new ObjectMapper()
                .createObjectNode()
                .put("shomi_auto_crm", autoCRM.toString());
    }

}
