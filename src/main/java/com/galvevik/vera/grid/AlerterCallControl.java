/*
 * Holds eight mutable properties of one alerter call, each reached only through a plain getter and
 * setter with no validation, copying or rules between fields, so they can be set in any order.
 * Until set, the object fields read null and start reads 0.
 */
package com.galvevik.vera.grid;

import com.galvevik.vera.grid.model.alerter.AlerterCallState;

/**
 * Package-private, so only classes in this package can create or use it.
 */
class AlerterCallControl {
    private String rcId;
    /**
     * A primitive long, so unlike the other fields it can never be null.
     */
    private long start;
    private String ctype;
    private String activeUri;
    private AlerterCallState state;
    private String sessionId;
    private String channelUuid;
    private String phxRef;

    public String getRcId() {
        return rcId;
    }

    public void setRcId(String rcId) {
        this.rcId = rcId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getActiveUri() {
        return activeUri;
    }

    public void setActiveUri(String activeUri) {
        this.activeUri = activeUri;
    }

    public AlerterCallState getState() {
        return state;
    }

    public void setState(AlerterCallState state) {
        this.state = state;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getChannelUuid() {
        return channelUuid;
    }

    public void setChannelUuid(String channelUuid) {
        this.channelUuid = channelUuid;
    }

    public String getPhxRef() {
        return phxRef;
    }

    public void setPhxRef(String phxRef) {
        this.phxRef = phxRef;
    }
}
