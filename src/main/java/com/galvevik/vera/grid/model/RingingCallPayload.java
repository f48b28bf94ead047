/*
 * Holds a ringing notice for a call, carrying the call id and session id under the keys call_id
 * and session_id; both stay null until set.
 */
package com.galvevik.vera.grid.model;

public class RingingCallPayload {
    public static final String CALL_ID = "call_id";
    public static final String SESSION_ID = "session_id";

    private String mCallId;
    private String mSessionId;

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String mCallId) {
        this.mCallId = mCallId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }
}
