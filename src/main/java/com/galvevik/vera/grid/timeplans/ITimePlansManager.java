/*
 * Reads time plan sites keyed by UUID, sets or clears a site's time map, and forces a refresh.
 */
package com.galvevik.vera.grid.timeplans;

import java.util.Map;
import java.util.UUID;

public interface ITimePlansManager {
    Map<UUID, TimePlansFullPayload.Site> getSites();

    void setTimeMap(String siteId, String name);

    void unsetTimeMap(String siteId);

    void forceTimePlanRefresh();
}
