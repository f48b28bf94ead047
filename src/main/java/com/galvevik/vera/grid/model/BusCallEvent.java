/*
 * Pairs a GridCall with a flag saying whether the call is incoming. Both fields stay mutable after
 * construction, so a receiver can change what later readers see.
 */
package com.galvevik.vera.grid.model;

public class BusCallEvent {

    private GridCall call;
    private boolean isIncoming;

    public BusCallEvent(GridCall call, boolean isIncoming) {
        this.call = call;
        this.isIncoming = isIncoming;
    }

    public GridCall getCall() {
        return call;
    }

    public void setCall(GridCall call) {
        this.call = call;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }
}
