/*
 * Declares the operations for reading and changing a user's reach status. These cover fetching
 * states and caller IDs, starting a status, setting or clearing overrides for status, forwarding,
 * caller ID and devices, and subscribing or unsubscribing update listeners.
 */
package com.galvevik.vera.grid.reach;

import java.util.ArrayList;
import java.util.List;

public interface IReachStatusManager {

    void fetchCallerIDList(String callerIdListResponse);

    void subscribe(ReachStatusUpdateListener reachStatusUpdateListener);

    void unsubscribe(ReachStatusUpdateListener reachStatusUpdateListener);

    void getAllStates();

    String getActiveStatus();

    void startStatus(String status);

    void setReachStatusOverride(String status, String message);

    void unsetReachStatusOverride();

    void setConditionalForwardOverride(String number, String type);

    void setUnconditionalForwardOverride(String number);

    /**
     * unknown is a boxed Boolean, so a caller can pass null as well as true or false.
     */
    void setCallerIdOverride(String callerId, Boolean unknown);

    void unsetForwardOverride();

    void unsetCallerIdOverride();

    void setOverrideDevices(ArrayList<String> devices);

    void unsetOverrideDevices();

    void removeManualOverride();

    ArrayList<String> getDevices();

    ArrayList<String> getAvailableStatuses();

    List<ReachCallerID> getCallerIDs();

    ReachStatus getReachStatusInformation();

    boolean isChannelConnected();

    List<ReachForwardModel> getForwards();

    ReachOverridesModel getOverrides();

}
