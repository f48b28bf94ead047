/*
 * Holds the fields of an incoming call message: call id, caller display name, SDP, user info and
 * session id, each through a plain getter and setter. The constants are JSON key names for the
 * message; the class itself only stores values.
 */
package com.galvevik.vera.grid.model;

public class IncomingCallPayload {
    public static final String CALL_ID = "call_id";
    public static final String FROM = "from";
    public static final String SDP = "sdp";
    public static final String USER_INFO = "userinfo";
    public static final String DISPLAY_NAME = "display-name";
    public static final String PARAMS = "params";
    /**
     * The session id travels alongside the call id, as in RingingCallPayload, which pairs the same
     * two keys.
     */
    public static final String SESSION_ID = "session_id";
    private String mCallId;
    private String mDisplayName;
    private String mSdp;
    private String mSipHFrom;
    private String mUserInfo;
    private String mSessionId;

    public String getSdp() {
        return mSdp;
    }

    public void setSdp(String mSdp) {
        this.mSdp = mSdp;
    }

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

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String mDisplayName) {
        this.mDisplayName = mDisplayName;
    }

    public String getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(String mUserInfo) {
        this.mUserInfo = mUserInfo;
    }
}
