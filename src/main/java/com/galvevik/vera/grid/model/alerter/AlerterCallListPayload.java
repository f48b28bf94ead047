/*
 * Carries a full snapshot: a timestamp, a map of AlerterDevice entries and a map of AlerterCall
 * entries, each keyed by a string.
 */
package com.galvevik.vera.grid.model.alerter;

import java.util.HashMap;
import java.util.Map;

public class AlerterCallListPayload {
    public static final String TIMESTAMP = "timestamp";
    public static final String DEVICE_LIST = "device_list";
    public static final String CALL_LIST = "call_list";
    public static final String METAS = "metas";

    /**
     * Nothing here is initialized, so both getters return null and timestamp reads 0 until the
     * setters run.
     */
    private long timestamp;
    private Map<String, AlerterDevice> deviceList;
    /**
     * callList is typed as the concrete HashMap, so setCallList accepts only a HashMap or a
     * subclass of it.
     */
    private HashMap<String, AlerterCall> callList;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, AlerterDevice> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(Map<String, AlerterDevice> deviceList) {
        this.deviceList = deviceList;
    }

    public HashMap<String, AlerterCall> getCallList() {
        return callList;
    }

    public void setCallList(HashMap<String, AlerterCall> callList) {
        this.callList = callList;
    }
}
