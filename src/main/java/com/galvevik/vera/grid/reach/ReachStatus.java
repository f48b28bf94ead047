/*
 * Holds a snapshot of reach status: whether a manual override is on, the active status, the
 * statuses to choose from, device overrides, forwards and an overrides model. The lists and the
 * overrides model start non-null, so their getters return empty values until something is set.
 */
package com.galvevik.vera.grid.reach;

import java.util.ArrayList;

public class ReachStatus {

    /**
     * manualOverride defaults to false and activeStatus to null until their setters run.
     */
    private boolean manualOverride;
    private String activeStatus;
    private ArrayList<String> availableStatuses = new ArrayList<String>();
    private ArrayList<String> deviceOverride = new ArrayList<String>();
    private ArrayList<ReachForwardModel> forwards = new ArrayList<ReachForwardModel>();
    private ReachOverridesModel overrides = new ReachOverridesModel();

    public boolean isManualOverride() {
        return manualOverride;
    }

    public void setManualOverride(boolean manualOverride) {
        this.manualOverride = manualOverride;
    }

    public String getActiveStatus() {
        return activeStatus;
    }

    public void setActiveStatus(String activeStatus) {
        this.activeStatus = activeStatus;
    }

    /**
     * Returns the live list, so adding to it changes this object's state directly.
     */
    public ArrayList<String> getAvailableStatuses() {
        return availableStatuses;
    }

    public void setAvailableStatuses(ArrayList<String> availableStatuses) {
        this.availableStatuses = availableStatuses;
    }

    public ArrayList<String> getDeviceOverride() {
        return deviceOverride;
    }

    public void setDeviceOverride(ArrayList<String> deviceOverride) {
        this.deviceOverride = deviceOverride;
    }


    public ArrayList<ReachForwardModel> getForwards() {
        return forwards;
    }

    public void setForwards(ArrayList<ReachForwardModel> forwards) {
        this.forwards = forwards;
    }

    public ReachOverridesModel getOverrides() {
        return overrides;
    }

    public void setOverrides(ReachOverridesModel overrides) {
        this.overrides = overrides;
    }

    /**
     * Reports only manualOverride and activeStatus, for example "manualOverride - true ,
     * activeStatus - away", and leaves out the lists and overrides; a null status prints as
     * "null".
     */
    @Override
    public String toString() {
        return "manualOverride - " + manualOverride + " , activeStatus - " + activeStatus;
    }
}
