/*
 * Holds the fields of a call answer message: call id, SDP, status code with phrase, provision and
 * an endpoint configuration string. The constants are the JSON key names for these fields, but the
 * class does no mapping itself; values go in and out only through the plain getters and setters.
 */
package com.galvevik.vera.grid.model;

public class AnswerCallPayload {
    public static final String CALL_ID = "call_id";
    public static final String SDP = "sdp";
    public static final String CODE = "code";
    public static final String PHRASE = "phrase";
    /**
     * The key name contains a prefix and a colon, so it must be used exactly as written.
     */
    public static final String PRIV_ENDPOINT_CFG = "priv:endpoint_cfg";
    public static final String PROVISION = "provision";
    private String mCallId;
    private String mProvision;
    private String mSdp;
    private String mPhrase;
    /**
     * A primitive, so an unset code reads as 0 rather than null.
     */
    private int mCode;
    private String mPrivEndpointCfg;

    public String getSdp() {
        return mSdp;
    }

    public void setSdp(String mSdp) {
        this.mSdp = mSdp;
    }

    public String getPrivEndpointCfg() {
        return mPrivEndpointCfg;
    }

    public void setPrivEndpointCfg(String mPrivEndpointCfg) {
        this.mPrivEndpointCfg = mPrivEndpointCfg;
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String mCallId) {
        this.mCallId = mCallId;
    }

    public String getProvision() {
        return mProvision;
    }

    public void setProvision(String mProvision) {
        this.mProvision = mProvision;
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
