/*
 * Receives reach status callbacks for statuses that are added, deleted, started or stopped, and
 * for changes to overrides.
 */
package com.galvevik.vera.grid.reach;

public interface ReachStatusUpdateListener {

    void onDeviceAndForwardOverrides();

    void onStatusAdded(String status);

    void onStatusDeleted(String status);

    void onStatusStart(String activeStatus);

    void onStatusStop();

    void onUpdateOverrides();

}
