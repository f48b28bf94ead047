/*
 * Holds a media signalling message for a call: the signal kind plus optional ICE and SDP text. The
 * SIGNAL_ constants are string values distinct from the key names CALL_ID, SIGNAL, ICE and SDP.
 */
package com.galvevik.vera.grid.model;

public class MediaPayload {

    public static final String CALL_ID = "call_id";
    public static final String SIGNAL = "signal";
    public static final String SIGNAL_BRIDGE = "bridge";
    public static final String SIGNAL_SDP_OFFER = "sdp-offer";
    public static final String SIGNAL_SDP_ANSWER = "sdp-answer";
    public static final String ICE = "ice";
    public static final String SDP = "sdp";
    /**
     * The fields have package access, so classes in this package can read them without the
     * getters.
     */
    String mCallId;
    String mSignal;
    String mIce;
    String mSdp;

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String mCallId) {
        this.mCallId = mCallId;
    }

    public String getIce() {
        return mIce;
    }

    public void setIce(String mIce) {
        this.mIce = mIce;
    }

    public String getSdp() {
        return mSdp;
    }

    public void setSdp(String mSdp) {
        this.mSdp = mSdp;
    }

    public String getSignal() {
        return mSignal;
    }

    public void setSignal(String mSignal) {
        this.mSignal = mSignal;
    }

}
