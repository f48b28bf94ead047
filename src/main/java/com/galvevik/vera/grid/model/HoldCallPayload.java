/*
 * Holds the call id of a hold request, with CALL_ID as its JSON key name.
 */
package com.galvevik.vera.grid.model;

public class HoldCallPayload {
    public static final String CALL_ID = "call_id";

    private String mCallId;

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String mCallId) {
        this.mCallId = mCallId;
    }

}
