/*
 * Callbacks for a full time plans load with sites keyed by UUID, for set and unset results, and
 * for errors.
 */
package com.galvevik.vera.grid.timeplans;

import com.galvevik.vera.grid.error.GridError;

import java.util.Map;
import java.util.UUID;

public interface TimePlansListener {
    void onTimePlansFull(Map<UUID, TimePlansFullPayload.Site> sites);
    void onSetTimePlans();
    void onUnsetTimePlans();
    void onTimePlansError(GridError e);

}
