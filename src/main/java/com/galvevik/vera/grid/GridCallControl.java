/*
 * Keeps one GridCall and moves its CallState as remote events (methods ending in Event) and local
 * actions (methods ending in Command) arrive. makeCall or makeIncomingCall must run first to
 * create the call, because the other state methods read the call field directly. Outgoing calls
 * start in INVITING and incoming ones in INCOMING. Most transitions apply only from one expected
 * state and are otherwise ignored. The class also builds SDP signalling payloads from the call's
 * local SDP.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.concurrency.Lockable;
import com.galvevik.vera.grid.helper.UriHelper;
import com.galvevik.vera.grid.model.AnswerCallPayload;
import com.galvevik.vera.grid.model.CallState;
import com.galvevik.vera.grid.model.GridCall;
import com.galvevik.vera.grid.model.IncomingCallPayload;
import com.galvevik.vera.grid.model.MediaPayload;
import com.galvevik.vera.grid.model.SipUser;

import java.util.concurrent.atomic.AtomicBoolean;

public class GridCallControl extends Lockable {

    public static final String TAG = "GridCallControl";
    protected GridCall call;

    /**
     * AtomicBoolean, so a value set on one thread is seen by readers on other threads. Within this
     * class, only answerCommand writes it.
     */
    private AtomicBoolean mIsAnswerInProgress;
    private String mCallId;
    private CallControlListener mCallControlListener;

    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        this.mCallId = callId;
    }

    boolean isActive() {
        return call.isActive();
    }

    void setActive(boolean active) {
        call.setActive(active);
    }

    public boolean isAnswerInProgress() {
        return mIsAnswerInProgress.get();
    }

    private void setAnswerInProgress(boolean isAnswerInProgress) {
        mIsAnswerInProgress.set(isAnswerInProgress);
    }

    public GridCallControl(String callId, CallControlListener callControlListener) {
        mCallControlListener = callControlListener;
        mIsAnswerInProgress = new AtomicBoolean();
        mCallId = callId;
    }

    /**
     * The remote SIP URI is derived from the dialled number and domain by UriHelper, and the raw
     * number is kept alongside it. The local side is identified by accountId, and the call id
     * comes from mCallId set at construction.
     */
    private GridCall createOutgoingCallParams(String number, String domain, String accountId) {
        SipUser remote = new SipUser(UriHelper.parseUriFromNumber(number, domain));
        remote.setNumber(number);
        SipUser local = new SipUser(accountId);
        GridCall callParams =
                new GridCall.Builder()
                        .setCallId(mCallId)
                        .setRemote(remote)
                        .setLocal(local)
                        .setCallDirection(GridCall.CallDirection.OUTGOING)
                        .setCallState(CallState.INVITING)
                        .setMicMuted(false)
                        .build();
        return callParams;
    }

    /**
     * Unlike outgoing calls, the call id and remote SDP come from the incoming payload. The remote
     * URI is built from the payload's user info, used as the number.
     */
    private GridCall createIncomingCallParams(IncomingCallPayload incomingCallPayload, String domain, String accountId) {
        SipUser remote = new SipUser();
        remote.setName(incomingCallPayload.getDisplayName());
        remote.setNumber(incomingCallPayload.getUserInfo());

        remote.setSipUri(UriHelper.parseUriFromNumber(remote.getNumber(), domain));

        SipUser local = new SipUser(accountId);
        GridCall callParams =
                new GridCall.Builder()
                        .setCallId(incomingCallPayload.getCallId())
                        .setRemote(remote)
                        .setLocal(local)
                        .setCallDirection(GridCall.CallDirection.INCOMING)
                        .setCallState(CallState.INCOMING)
                        .setSdpRemote(incomingCallPayload.getSdp())
                        .setMicMuted(false)
                        .build();
        return callParams;
    }

    void makeIncomingCall(IncomingCallPayload incomingCallPayload, String domain, String accountId) {
        call = createIncomingCallParams(incomingCallPayload, domain, accountId);
    }

    synchronized void makeCall(String number, String domain, String accountId) {
        call = createOutgoingCallParams(number, domain, accountId);
    }

    /**
     * Stores the remote SDP from the answer and moves the call to ESTABLISHED, whatever its
     * current state.
     */
    void answerEvent(AnswerCallPayload payload) {
        call.setSdpRemote(payload.getSdp());
        onCallEstablished();
    }

    /**
     * A remote reject turns a RINGING call into BUSY; in any other state it has no effect.
     */
    void rejectEvent() {
        if (call.getCallState().equals(CallState.RINGING)) {
            call.setCallState(CallState.BUSY);
        }
    }

    void byeEvent() {
        if (call.getCallState().equals(CallState.ESTABLISHED)) {
            call.setCallState(CallState.BYE);
        }
    }

    /**
     * A remote cancel applies in any state.
     */
    void cancelEvent() {
        call.setCallState(CallState.CANCELED);
    }

    /**
     * Remote and local hold are separate flags, so a call can be held from both sides at once.
     */
    void holdEvent() {
        call.setRemoteHeld(true);
    }

    void unholdEvent() {
        call.setRemoteHeld(false);
    }

    /**
     * Only a RINGING call can be answered. The answer-in-progress flag is cleared before the state
     * becomes ESTABLISHED.
     */
    void answerCommand() {
        if (call.getCallState() == CallState.RINGING) {
            setAnswerInProgress(false);
            onCallEstablished();
        }
    }

    void byeCommand() {
        if (call.getCallState().equals(CallState.ESTABLISHED)) {
            call.setCallState(CallState.BYE);
        }
    }

    void cancelCommand() {
        if (call.getCallState().equals(CallState.RINGING)) {
            call.setCallState(CallState.CANCELED);
        }
    }

    /**
     * Moves INCOMING to RINGING. This step must happen before answerCommand, rejectEvent or
     * cancelCommand can act on the call.
     */
    void ringingCommand() {
        if (call.getCallState().equals(CallState.INCOMING)) {
            call.setCallState(CallState.RINGING);
        }
    }

    /**
     * A local reject sets BUSY in any state.
     */
    void rejectCommand() {
        call.setCallState(CallState.BUSY);
    }

    void holdCommand() {
        call.setLocalHeld(true);
    }

    void unholdCommand() {
        call.setLocalHeld(false);
    }

    private void onCallEstablished() {
        call.setCallState(CallState.ESTABLISHED);
    }

    GridCall getCall() {
        // A missing call is logged but still returned as null, so callers must check for it.
        if (call == null) {
            Log.e(TAG, "Returning null call.");
        }
        return call;
    }

    /**
     * Flips the mic flag and returns the new value: if the mic was unmuted (false), it becomes
     * muted and true is returned.
     */
    boolean toggleMute() {
        call.setMicMuted(!getCall().isMicMuted());
        return call.isMicMuted();
    }

    boolean toggleSpeaker() {
        call.setSpeakerEnabled(!call.isSpeakerEnabled());
        return call.isSpeakerEnabled();
    }

    private void lock() {
        lock(1000, false);
    }

//  === === === === === === ===
//  CallControlListener
//  === === === === === === ===

    interface CallControlListener {

        void onReadyToCall(String callId);

        void onReadyToAnswer(String rtcId, boolean needsUpdate);

        void onTick(String callTime);

        void onReadyMedia(MediaPayload mediaMessage);

        void onError(String errorMessage);
    }

//  === === === === === === ===
//  Build MediaPayload
//  === === === === === === ===
    public MediaPayload createMediaOfferPayload() {
        MediaPayload mediaMessagePushPayload = new MediaPayload();
        mediaMessagePushPayload.setCallId(call.getCallId());
        mediaMessagePushPayload.setSignal("sdp-offer");
        mediaMessagePushPayload.setSdp(call.getSdpLocal());
        return mediaMessagePushPayload;
    }

    /**
     * Same as the offer payload, but tagged sdp-answer.
     */
    private MediaPayload createMediaAnswerPayload() {
        MediaPayload mediaMessagePushPayload = new MediaPayload();
        mediaMessagePushPayload.setCallId(call.getCallId());
        mediaMessagePushPayload.setSignal("sdp-answer");
        mediaMessagePushPayload.setSdp(call.getSdpLocal());
        return mediaMessagePushPayload;
    }

}
