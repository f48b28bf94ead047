/*
 * A Call subtype that is built only through two static factories. Outgoing calls start as
 * softphone calls in the dialing state, showing the dialed number and, when a contact is given,
 * its details. Incoming calls keep the call id and the caller display text. On top of the base
 * call, it removes some actions for secured calls, stamps the talking start time once, and lets
 * the call type be forced later.
 */
package com.ixlalio.umc.calls;

import com.ixlalio.umc.calls.models.Call;
import com.ixlalio.umc.calls.models.Contact;

import java.util.Hashtable;

/**
 * This is message contains a call specific information to handle its lifecycle and manipulates the call
 *
 */
public class CallLocal extends Call {

    /**
     * Maps destination type codes to label strings; 510 and 511 map to the same label.
     */
    private static final Hashtable<Integer, String> DESTS = new Hashtable<Integer, String>(3);

    static {
        DESTS.put(510, "TYPE_DESTINATION_EXTERNAL");
        DESTS.put(511, "TYPE_DESTINATION_EXTERNAL");
        DESTS.put(512, "TYPE_DESTINATION_UNKNOWN");
        DESTS.put(513, "TYPE_DESTINATION_VOICEMAIL");
    }

    public String dialedNumber;
    public int typeDestination;
    public boolean doSecureCall;
    public boolean isHidden = false;
    public String preferredCallerId = null;
    /**
     * Holds -1 until setForceLaunchBy runs, so -1 from getForcedLaunchBy means no forced type.
     */
    private int forceLaunchBy = -1;

    public static CallLocal createOutgoingCall(String dialedNumber, int typeDestination, Contact contact, boolean doSecureCall, boolean isHidden, String preferredCallerId) {
        return new CallLocal(dialedNumber, typeDestination, contact, doSecureCall, isHidden, preferredCallerId);
    }

    public static CallLocal createIncomingCall(String callId, Contact contact, String incomingDisplay, String displayedLabel) {
        return new CallLocal(callId, contact, incomingDisplay, displayedLabel);
    }

    private CallLocal(String dialedNumber, int typeDestination, Contact contact, boolean doSecureCall, boolean isHidden, String preferredCallerId) {
        this.dialedNumber = dialedNumber;
        this.typeDestination = typeDestination;
        this.contact = contact;
        this.doSecureCall = doSecureCall;
        this.callType = TYPE_CALL_SOFTPHONE;
        this.isIncoming = false;
        this.callState = CALL_STATE_DIALING;
        this.firstCallParticipant.displayedNumber = dialedNumber;

        // Without a contact only the number is shown; the photo stays null when the contact has no
        // public info.
        if (contact != null){
            this.firstCallParticipant.displayedLabel = contact.displayName;
            this.firstCallParticipant.displayedPhoto = (contact.publicInfo != null) ? contact.publicInfo.urlPhoto : null;
            this.firstCallParticipant.remotePartyContactId = contact.contactId;

        }
        this.isHidden = isHidden;
        this.preferredCallerId = preferredCallerId;
    }

    /**
     * Unlike the outgoing constructor, this one sets no call state, so callState keeps whatever
     * default Call gives it.
     */
    private CallLocal(String callId, Contact contact, String incomingDisplay, String displayedLabel) {
        this.callId = callId;
        this.contact = contact;
        this.firstCallParticipant.displayedNumber = incomingDisplay;
        this.firstCallParticipant.displayedLabel = displayedLabel;
        this.isIncoming = true;
        this.callType = TYPE_CALL_SOFTPHONE;

        CallParticipant callParticipant = new CallParticipant();
        if (contact != null) {
            this.firstCallParticipant.remotePartyContactId = contact.contactId;
        }
    }

    /**
     * Starts from the base answer and can only turn support off. For a secured call, hold, unhold,
     * toggle terminal and toggle establish give false, and every other action keeps the base
     * result.
     */
    public boolean isCallSupportAction(int actionId) {
        boolean isSupported = super.isCallSupportAction(actionId);
        // secured calls do not support these actions
        if (isSecuredCall()) {
            if (actionId == CALL_ACTION_HOLD ||
                    actionId == CALL_ACTION_UNHOLD ||
                    actionId == CALL_ACTION_TOGGLE_TERMINAL ||
                    actionId == CALL_ACTION_TOGGLE_ESTABLISH) {
                isSupported = false;
            }
        }
        return isSupported;
    }

    public void startTalkingTime() {
        // Only the first call stores the time, as epoch milliseconds in a string, so repeated
        // calls keep the original start.
        if (this.talkingTime == null) {
            this.talkingTime = "" + System.currentTimeMillis();
        }
    }

    /**
     * Also overwrites callType, replacing the softphone type set by both constructors.
     */
    public void setForceLaunchBy(int callType) {
        forceLaunchBy = callType;
        this.callType = forceLaunchBy;
    }

    public int getForcedLaunchBy() {
        return forceLaunchBy;
    }

}
