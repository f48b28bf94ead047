/*
 * Callback for a roster user's availability change, given as a flag or as a status string.
 */
package com.galvevik.vera.grid.roster.presence;

import com.galvevik.vera.grid.roster.RosterUser;

public interface RosterUserPresenceObserver {
    void onUserAvailabilityChange(RosterUser user, boolean available);
    void onUserAvailabilityChange(RosterUser user, String presenceStatus);
}
