/*
 * Callback for changes to the current user's own presence and availability.
 */
package com.galvevik.vera.grid.roster.presence;

public interface MyPresenceObserver {
    void onMyPresenceDiff(String getIdentity, String currentPresenceStatus, String currentAvailability);
}
