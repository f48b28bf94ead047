/*
 * Carries a device diff as two maps from a string key to AlerterDevice, one for added and one for
 * removed devices.
 */
package com.galvevik.vera.grid.model.alerter;

import java.util.HashMap;
import java.util.Map;

public class AlerterDeviceDiffPayload {
    public static final String ADD = "added";
    public static final String REMOVE = "removed";
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String PATH = "path";

    /**
     * Both maps start empty, so a payload with nothing set reads as no change rather than null.
     */
    private Map<String, AlerterDevice> add = new HashMap<>();
    private Map<String, AlerterDevice> remove = new HashMap<>();

    public Map<String, AlerterDevice> getAdd() {
        return add;
    }

    public void setAdd(Map<String, AlerterDevice> add) {
        this.add = add;
    }

    public Map<String, AlerterDevice> getRemove() {
        return remove;
    }

    public void setRemove(Map<String, AlerterDevice> remove) {
        this.remove = remove;
    }
}
