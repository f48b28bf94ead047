/*
 * Holds a call cancel message with call id, code and phrase, keyed by the constant JSON names. It
 * matches the bye and reject payloads field for field, and the int code defaults to 0.
 */
package com.galvevik.vera.grid.model;

public class CancelCallPayload {
    public static final String CALL_ID = "call_id";
    public static final String CODE = "code";
    public static final String PHRASE = "phrase";
    private String mPhrase;
    private int mCode;
    private String mCallId;

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String mCallId) {
        this.mCallId = mCallId;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public void setPhrase(String mPhrase) {
        this.mPhrase = mPhrase;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int mCode) {
        this.mCode = mCode;
    }
}
