/*
 * Represents one call's state: both parties, local and remote SDP, lifecycle state, direction,
 * timing and six boolean flags for mute, speaker, hold and activity. Instances meant for use are
 * made through Builder, whose private constructor creates the AtomicBoolean holders, copies every
 * builder value through the public setters and stamps the creation time. The start time is
 * recorded only by setCallState when ESTABLISHED arrives, and getDuration derives elapsed seconds
 * from it. The string constants are JSON key names for call messages and are not used inside the
 * class.
 */
package com.galvevik.vera.grid.model;

import java.util.concurrent.atomic.AtomicBoolean;

public class GridCall {
    public static final String WITH = "with";
    public static final String CALL_ID = "call_id";
    public static final String TO = "to";
    public static final String FROM = "from";
    public static final String DESTINATION = "destination";
    public static final String ICE = "ice";
    public static final String SDP_OFFER = "sdp";
    private String mCallId;
    private SipUser mLocal;
    private SipUser mRemote;
    private String mSdpLocal;
    private String mSdpRemote;
    /**
     * IDLE applies only to the no-arg constructor; the Builder path overwrites it with the
     * builder's state, which is null unless setCallState was called on the builder.
     */
    private CallState mCallState = CallState.IDLE;
    /**
     * Epoch milliseconds of the latest switch to ESTABLISHED, or 0 while the call has never been
     * established.
     */
    private long mStartTime;
    private CallDirection mCallDirection;
    /**
     * Epoch milliseconds when the Builder constructed this instance; stays 0 for the no-arg
     * constructor.
     */
    private long mInitTime;
    /**
     * Each flag is an AtomicBoolean, so a single get or set is seen at once across threads;
     * combining several flags, as isUniversalHeld does, is not one atomic read.
     */
    private AtomicBoolean mIsMicMuted;
    private AtomicBoolean mIsSpeakerEnabled;
    private AtomicBoolean mIsLocalHeld;
    private AtomicBoolean mIsRemoteHeld;
    private AtomicBoolean mIsGsmHeld;
    private AtomicBoolean mIsActive;


    /**
     * Allocates no flag holders, so the flag getters and setters need an instance built through
     * Builder.
     */
    public GridCall(){

    }


    private GridCall(Builder builder) {
        this();
        // The holders must exist before the setters below run, since each flag setter writes into
        // its holder.
        mIsMicMuted = new AtomicBoolean();
        mIsSpeakerEnabled = new AtomicBoolean();
        mIsLocalHeld = new AtomicBoolean();
        mIsRemoteHeld = new AtomicBoolean();
        mIsGsmHeld = new AtomicBoolean();
        mIsActive = new AtomicBoolean();
        setCallId(builder.mCallId);
        setLocal(builder.mLocal);
        setRemote(builder.mRemote);
        setSdpLocal(builder.mSdpLocal);
        setSdpRemote(builder.mSdpRemote);
        // Going through setCallState means a builder state of ESTABLISHED also starts the duration
        // clock.
        setCallState(builder.mCallState);
        setCallDirection(builder.mCallDirection);
        setMicMuted(builder.mIsMicMuted);
        setSpeakerEnabled(builder.mIsSpeakerEnabled);
        setLocalHeld(builder.mIsLocalHeld);
        setRemoteHeld(builder.mIsRemoteHeld);
        setIsGsmHeld(builder.mIsGsmHeld);
        setActive(builder.mIsActive);
        mInitTime = System.currentTimeMillis();
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String mCallId) {
        this.mCallId = mCallId;
    }

    public SipUser getLocal() {
        return mLocal;
    }

    public void setLocal(SipUser mLocal) {
        this.mLocal = mLocal;
    }

    public SipUser getRemote() {
        return mRemote;
    }

    public void setRemote(SipUser mRemote) {
        this.mRemote = mRemote;
    }

    /**
     * Returns whole seconds since ESTABLISHED, truncated by integer division: a start 2,500 ms ago
     * gives 2. Before establishment it returns 0.
     */
    public long getDuration() {
        if (mStartTime == 0) {
            return 0;
        }
        return (System.currentTimeMillis() - mStartTime) / 1000;
    }

    public long getStartTime(){
        return mStartTime;
    }

    public String getSdpLocal() {
        return mSdpLocal;
    }

    public void setSdpLocal(String mSdpLocal) {
        this.mSdpLocal = mSdpLocal;
    }

    public String getSdpRemote() {
        return mSdpRemote;
    }

    public void setSdpRemote(String mSdpRemote) {
        this.mSdpRemote = mSdpRemote;
    }

    public CallState getCallState() {
        return mCallState;
    }

    public void setCallState(CallState mCallState) {
        // Each call with ESTABLISHED resets the start time, so repeating it restarts getDuration
        // from zero; other states leave the start time as it was.
        if(mCallState == CallState.ESTABLISHED) {
            mStartTime = System.currentTimeMillis();
        }
        this.mCallState = mCallState;
    }

    public CallDirection getCallDirection() {
        return mCallDirection;
    }

    public void setCallDirection(CallDirection mCallDirection) {
        this.mCallDirection = mCallDirection;
    }

    public long getInitTime() {
        return mInitTime;
    }

    public boolean isMicMuted() {
        return mIsMicMuted.get();
    }

    public void setMicMuted(boolean isMicMuted) {
        this.mIsMicMuted.set(isMicMuted);
    }

    public boolean isSpeakerEnabled() {
        return mIsSpeakerEnabled.get();
    }

    public void setSpeakerEnabled(boolean isSpeakerEnabled) {
        this.mIsSpeakerEnabled.set(isSpeakerEnabled);
    }

    public boolean isLocalHeld() {
        return mIsLocalHeld.get();
    }

    public void setLocalHeld(boolean isLocalHeld) {
        this.mIsLocalHeld.set(isLocalHeld);
    }

    public boolean isRemoteHeld() {
        return mIsRemoteHeld.get();
    }

    public void setRemoteHeld(boolean isRemoteHeld) {
        this.mIsRemoteHeld.set(isRemoteHeld);
    }

    /**
     * True when either side holds the call; GSM hold is not part of this check.
     */
    public boolean isUniversalHeld() {return mIsLocalHeld.get() || mIsRemoteHeld.get();}

    public boolean isGsmHeld() {
        return mIsGsmHeld.get();
    }

    public void setIsGsmHeld(boolean isGsmHeld) {
        this.mIsGsmHeld.set(isGsmHeld);
    }

    public boolean isActive() {
        return mIsActive.get();
    }

    public void setActive(boolean isActive) {
        this.mIsActive.set(isActive);
    }

    @Override
    public String toString() {
        // Includes getDuration, so the text changes with the clock, and prints each flag through
        // AtomicBoolean's own toString.
        return "Call{" +
                "mCallId='" + mCallId + '\'' +
                ", mLocal=" + mLocal +
                ", mRemote=" + mRemote +
                ", mDuration=" + getDuration() +
                ", mSdpLocal='" + mSdpLocal + '\'' +
                ", mSdpRemote='" + mSdpRemote + '\'' +
                ", mCallState=" + mCallState +
                ", mCallDirection=" + mCallDirection +
                ", mIsMicMuted=" + mIsMicMuted +
                ", mIsSpeakerEnabled=" + mIsSpeakerEnabled +
                ", mIsLocalHeld=" + mIsLocalHeld +
                ", mIsRemoteHeld=" + mIsRemoteHeld +
                ", mIsGsmHeld=" + mIsGsmHeld +
                ", mIsActive=" + mIsActive +
                '}';
    }

    public enum CallDirection {
        INCOMING, OUTGOING
    }

    /**
     * Collects values through chained setters; unset booleans are false and unset objects are
     * null. build may be called more than once, giving a new call each time with its own init
     * time.
     */
    public static final class Builder {
        private String mCallId;
        private SipUser mLocal;
        private SipUser mRemote;
        private String mSdpLocal;
        private String mSdpRemote;
        private CallState mCallState;
        private CallDirection mCallDirection;
        private boolean mIsMicMuted;
        private boolean mIsSpeakerEnabled;
        private boolean mIsLocalHeld;
        private boolean mIsRemoteHeld;
        private boolean mIsGsmHeld;
        private boolean mIsActive;

        public Builder setCallId(String callId) { mCallId = callId; return this;}

        public Builder setLocal(SipUser local) {
            mLocal = local;
            return this;
        }

        public Builder setRemote(SipUser remote) {
            mRemote = remote;
            return this;
        }

        public Builder setSdpLocal(String sdpLocal) {
            mSdpLocal = sdpLocal;
            return this;
        }

        public Builder setSdpRemote(String sdpRemote) {
            mSdpRemote = sdpRemote;
            return this;
        }

        public Builder setCallState(CallState callState) {
            mCallState = callState;
            return this;
        }

        public Builder setCallDirection(CallDirection callDirection) {
            mCallDirection = callDirection;
            return this;
        }

        public Builder setMicMuted(boolean micMuted) {
            mIsMicMuted = micMuted;
            return this;
        }

        public Builder setSpeakerEnabled(boolean speakerEnabled) {
            mIsSpeakerEnabled = speakerEnabled;
            return this;
        }

        public Builder setLocalHeld(boolean localHeld) {
            mIsLocalHeld = localHeld;
            return this;
        }

        public Builder setRemoteHeld(boolean remoteHeld) {
            mIsRemoteHeld = remoteHeld;
            return this;
        }

        public Builder setIsGsmHeld(boolean isGsmHeld) {
            mIsGsmHeld = isGsmHeld;
            return this;
        }

        public Builder setActive(boolean active) {
            mIsActive = active;
            return this;
        }

        public GridCall build() {
            return new GridCall(this);
        }
    }
}
