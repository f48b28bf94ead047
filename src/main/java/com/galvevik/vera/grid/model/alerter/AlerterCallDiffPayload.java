/*
 * Carries one diff of calls: a timestamp and two maps from a string key to AlerterCall, one for
 * calls that joined and one for calls that left.
 */
package com.galvevik.vera.grid.model.alerter;

import java.util.HashMap;
import java.util.Map;

public class AlerterCallDiffPayload {
    public static final String TIMESTAMP = "timestamp";
    public static final String JOINS = "joins";
    public static final String LEAVES = "leaves";
    public static final String METAS = "metas";

    /**
     * Both maps start as empty HashMaps and timestamp as 0, so a fresh payload reads as an empty
     * diff, though the setters accept null.
     */
    private long timestamp = 0L;
    private Map<String, AlerterCall> leaves = new HashMap<>();
    private Map<String, AlerterCall> joins = new HashMap<>();

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, AlerterCall> getLeaves() {
        return leaves;
    }

    public void setLeaves(Map<String, AlerterCall> leaves) {
        this.leaves = leaves;
    }

    public Map<String, AlerterCall> getJoins() {
        return joins;
    }

    public void setJoins(Map<String, AlerterCall> joins) {
        this.joins = joins;
    }
}
