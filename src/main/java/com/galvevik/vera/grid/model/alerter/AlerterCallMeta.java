/*
 * Holds the metadata attached to one call: timing, state, both parties, device, routing and
 * recording fields, plus a map of ringing statuses. Instances are mutable beans filled through
 * setters and read through getters, and only getActiveUri substitutes a default for null. Two
 * derived checks, isGsmByCallId and isGsmByDeviceMSub, classify the call from callId and device.
 * The string constants name keys and recording values, and no method in this class reads them.
 */
package com.galvevik.vera.grid.model.alerter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Locale;
import java.util.Map;

/**
 * Jackson skips incoming properties that match nothing in this class instead of failing
 * deserialization, so extra keys are tolerated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlerterCallMeta {
    /**
     * None of these key constants is referenced inside this class, so changing one affects only
     * code that looks keys up by it.
     */
    public static final String HELD_BY = "held_by";
    public static final String RINGING = "ringing";
    public static final String SIGNAL = "signal";
    public static final String START = "start";
    public static final String STATE = "state";
    public static final String PHX_REF = "phx_ref";
    public static final String PHX_REF_PREV = "phx_ref_prev";
    public static final String CALL_ID = "call-id";
    public static final String CTYPE = "ctype";
    public static final String ACTIVE_URI = "active_uri";
    public static final String PASSIVE_URI = "passive_uri";
    public static final String DISPLAY_NAME = "display_name";
    public static final String SESSION_ID = "session_id";
    public static final String DEVICE = "device";
    public static final String RECORDING = "recording";
    public static final String GATEWAY = "gateway";
    public static final String EAVESDROP = "eavesdrop";
    public static final String CHANNEL_UUID = "channel_uuid";
    public static final String ALERTER = "alerter";
    public static final String CALLER = "caller";
    public static final String CALLEE = "callee";
    /**
     * start is a primitive long, so it reads 0 when never set.
     */
    private long start;
    private String cType;
    private String activeUri;
    /**
     * state stays null until set; AlerterUtils.resolveState is one way to produce it from a raw
     * string.
     */
    private AlerterCallState state;
    private String sessionId;
    private String phxRef;
    private String phxRefPrev;
    private String channelUuid;
    private String callId;
    private AlerterCallParty caller;
    private AlerterCallParty callee;
    private String device;
    private String displayName;
    private String eavesdrop;
    private String gateway;
    private String recording;
    private String passiveUri;
    private String heldBy;
    /**
     * ringing starts null, and the getter hands back the stored map itself, so changes made
     * through it show up here.
     */
    private Map<String, RingingStatus> ringing;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public String getCType() {
        return cType;
    }

    public void setCType(String cType) {
        this.cType = cType;
    }

    /**
     * Only this String getter turns null into an empty string, so callers can use activeUri
     * without a null check; the other String getters may return null.
     */
    public String getActiveUri() {
        return activeUri != null ? activeUri : "";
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

    public String getPhxRef() {
        return phxRef;
    }

    public void setPhxRef(String phxRef) {
        this.phxRef = phxRef;
    }

    public String getPhxRefPrev() {
        return phxRefPrev;
    }

    public void setPhxRefPrev(String phxRefPrev) {
        this.phxRefPrev = phxRefPrev;
    }

    public String getChannelUuid() {
        return channelUuid;
    }

    public void setChannelUuid(String channelUuid) {
        this.channelUuid = channelUuid;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public AlerterCallParty getCaller() {
        return caller;
    }

    public void setCaller(AlerterCallParty caller) {
        this.caller = caller;
    }

    public AlerterCallParty getCallee() {
        return callee;
    }

    public void setCallee(AlerterCallParty callee) {
        this.callee = callee;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEavesdrop() {
        return eavesdrop;
    }

    public void setEavesdrop(String eavesdrop) {
        this.eavesdrop = eavesdrop;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getRecording() {
        return recording;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public String getPassiveUri() {
        return passiveUri;
    }

    public void setPassiveUri(String passiveUri) {
        this.passiveUri = passiveUri;
    }

    public String getHeldBy() {
        return heldBy;
    }

    public void setHeldBy(String heldBy) {
        this.heldBy = heldBy;
    }

    public Map<String, RingingStatus> getRinging() {
        return ringing;
    }

    public void setRinging(Map<String, RingingStatus> ringing) {
        this.ringing = ringing;
    }

    /**
     * True when callId has at least one non-whitespace character: null, "" and "  " give false,
     * "abc" gives true. String.isBlank needs Java 11 or later.
     */
    public boolean isGsmByCallId(){
        return  this.callId != null && !this.callId.isBlank();
    }

    /**
     * Lower-cases device with Locale.ROOT so the result does not vary with the default locale,
     * then looks for msub anywhere in it; "Phone-MSUB-2" becomes "phone-msub-2" and gives true,
     * while a null device gives false without throwing.
     */
    public boolean isGsmByDeviceMSub(){
        return this.device != null && this.device.toLowerCase(Locale.ROOT).contains("msub");
    }

    @Override
    public String toString() {
        // Reads raw fields rather than getters, so a null activeUri prints as null here even
        // though getActiveUri returns an empty string.
        return "AlerterCallMeta{" +
                "start=" + start +
                ", cType='" + cType + '\'' +
                ", activeUri='" + activeUri + '\'' +
                ", state=" + state +
                ", sessionId='" + sessionId + '\'' +
                ", phxRef='" + phxRef + '\'' +
                ", phxRefPrev='" + phxRefPrev + '\'' +
                ", channelUuid='" + channelUuid + '\'' +
                ", callId='" + callId + '\'' +
                ", caller=" + caller +
                ", callee=" + callee +
                ", device='" + device + '\'' +
                ", displayName='" + displayName + '\'' +
                ", eavesdrop='" + eavesdrop + '\'' +
                ", gateway='" + gateway + '\'' +
                ", passiveUri='" + passiveUri + '\'' +
                ", recording='" + recording + '\'' +
                ", heldBy='" + heldBy + '\'' +
                ", ringing=" + ringing +
                '}';
    }

    /**
     * RECORDING_SIGNAL_START, RECORDING_STATE_START and START all equal "start", so a string
     * matching one matches all three.
     */
    public static final String RECORDING_SIGNAL_START = "start";
    public static final String RECORDING_SIGNAL_MASK = "mask";
    public static final String RECORDING_SIGNAL_UNMASK = "unmask";
    public static final String RECORDING_SIGNAL_STOP = "stop";
    public static final String RECORDING_SIGNAL_PAUSE = "pause";
    public static final String RECORDING_SIGNAL_RESUME = "resume";
    public static final String RECORDING_STATE_START = "start";
    public static final String RECORDING_STATE_PAUSE = "pause";
}
