/*
 * Abstract, serializable model of one ongoing call. It holds the call's id, numeric state,
 * supported actions, call type, recording and conference flags, and up to two participants shown
 * in the call UI. Integer constants encode states, call types, directions, actions and destination
 * types, and a static table maps each state to its name for toString. The three-party methods
 * rebuild firstCallParticipant and secondCallCallParticipant from URIs: they match
 * E.164-normalised numbers through getActiveCallParticipants and getInactiveCallParticipants and
 * create a participant only when no existing one matches. These participant methods all
 * synchronize on the call instance.
 */
package com.ixlalio.umc.calls.models;

import com.galvevik.vera.grid.helper.UriHelper;
import com.galvevik.vera.grid.model.alerter.AlerterCallState;
import com.galvevik.vera.grid.utils.PhonebookUtils;
import com.ixlalio.umc.calls.CallStatistics;
import com.ixlalio.umc.helper.DataResolver;
import com.ixlalio.umc.utils.LocalContactsFinder;
import com.ixlalio.umca.App;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

/**
 * Model used for on going calls
 * { callId, state, actionType etc}
 */
public abstract class Call implements Serializable {

    /**
     * Maps each CALL_STATE_* value to its name and is read only by toString, so a state value not
     * put here prints as null.
     */
    private static final Hashtable<Integer, String> STATES = new Hashtable<>(6);
    // call states
    public static final int CALL_STATE_NA = 0;
    public static final int CALL_STATE_ESTABLISHED = 1;
    public static final int CALL_STATE_RINGING = 2;
    public static final int CALL_STATE_DROPPED = 3;
    public static final int CALL_STATE_HELD = 4;
    public static final int CALL_STATE_DIALING = 5;
    public static final int CALL_STATE_IDLE = 6;
    // call Types
    public static final int TYPE_CALL_GSM = 301;
    public static final int TYPE_CALL_SOFTPHONE = 302;

    // call direction types
    public static final int CALL_DIRECTION_INCOMING = 15;
    public static final int CALL_DIRECTION_OUTGOING = 16;

    // call actions
    public static final int CALL_ACTION_DISCONNECT = 401;
    public static final int CALL_ACTION_ANSWER = 402;
    public static final int CALL_ACTION_DROP = 403;
    public static final int CALL_ACTION_HOLD = 404;
    public static final int CALL_ACTION_UNHOLD = 405;
    public static final int CALL_ACTION_REDIRECT = 406;
    public static final int CALL_ACTION_DTMF = 407;
    public static final int CALL_ACTION_TRANSFER = 408;
    public static final int CALL_ACTION_MERGE = 409;
    public static final int CALL_ACTION_START_RECORD = 410;
    public static final int CALL_ACTION_STOP_RECORD = 411;
    public static final int CALL_ACTION_TOGGLE_TERMINAL = 412;
    public static final int CALL_ACTION_TOGGLE_ESTABLISH = 413;
    public static final int CALL_ACTION_GET_DEVICES = 416;
    public static final int CALL_ACTION_ADD_PARTY = 414;
    public static final int CALL_ACTION_TOGGLE_TO_ANOTHER_DEVICE = 415;

    public static final int TYPE_DESTINATION_EXTERNAL = 510;
    public static final int TYPE_DESTINATION_INTERNAL = 511;
    public static final int TYPE_DESTINATION_UNKNOWN = 512;
    public static final int TYPE_DESTINATION_OPEN_NUMBER_ONGOING = 514;
    public static final int TYPE_DESTINATION_VOICEMAIL = 513;

    // Extended call states
    public enum ExtendedState{
        NONE,
        CALLING,
        THREE_WAY,
        CONFERENCE
    }

    /**
     * Kept apart from callState, and isCallHeld does not consult it, so a call can be held by the
     * device while its state is still ESTABLISHED.
     */
    private boolean heldByDevice = false;

    public void setHeldByDevice(boolean heldByDevice) {
        this.heldByDevice = heldByDevice;
    }

    public boolean isHeldByDevice() {
        return heldByDevice;
    }

    /**
     * Participant data displayed in the call UI.
     */
    public static class CallParticipant implements Serializable {
        /**
         * The display strings start empty rather than null, so isEmpty and the UI can call string
         * methods on a fresh participant; displayedPhoto, uri and the other unset fields start
         * null.
         */
        public String displayName = "";
        public String avatar = "";
        public String displayedLabel = "";
        public String displayedNumber = "";
        public String displayedPhoto;
        public String displayedVia;
        public String displayedExternalNumber;
        public String uri;
        public String heldBy = "";
        /**
         * Zero means not started yet; setStartTime and getDuration both treat it that way.
         */
        public long mStartTime = 0;
        public AlerterCallState alerterCallState = AlerterCallState.CLEARED;
        public String remotePartyContactId;

        public CallParticipant() {
        }

        /**
         * Resolves avatar and display name from the number at construction but leaves
         * displayedLabel empty, which createConferenceParticipant relies on when it decides
         * whether to fall back to local contacts.
         */
        public CallParticipant(String numberToDisplay) {
            this.displayedNumber = numberToDisplay;
            displayedPhoto = DataResolver.Companion.getAvatar(numberToDisplay);
            displayName = DataResolver.Companion.resolveDisplayNameInCallScreen(numberToDisplay);
        }

        public boolean isEmpty() {
            return displayedNumber.isEmpty();
        }

        /**
         * Records only the first start, so repeated calls keep the original timestamp and the
         * duration keeps counting from the first start.
         */
        public void setStartTime() {
            if (mStartTime == 0) {
                mStartTime = System.currentTimeMillis();
            }
        }

        /**
         * Elapsed milliseconds since start; for example, start 1000 and now 61000 gives 60000, and
         * a participant that never started gives 0.
         */
        public long getDuration() {
            if (mStartTime == 0) {
                return 0;
            }
            return System.currentTimeMillis() - mStartTime;
        }
    }

    public boolean isConference() {
       return conference;
    }

    public boolean isConferenceMaster() {
        return conferenceMaster;
    }

    static {
        // Fills STATES once at class load; NA is put last, but insertion order has no effect on
        // lookups.
        STATES.put(CALL_STATE_ESTABLISHED, "CALL_STATE_ESTABLISHED");
        STATES.put(CALL_STATE_RINGING, "CALL_STATE_RINGING");
        STATES.put(CALL_STATE_IDLE, "CALL_STATE_IDLE");
        STATES.put(CALL_STATE_DROPPED, "CALL_STATE_DROPPED");
        STATES.put(CALL_STATE_HELD, "CALL_STATE_HELD");
        STATES.put(CALL_STATE_DIALING, "CALL_STATE_DIALING");
        STATES.put(CALL_STATE_NA, "CALL_STATE_NA");
    }

    protected String istraLinkCallID = null;
    protected String callId;
    protected int callState = CALL_STATE_NA;
    /**
     * Immutable empty list until setActionsList is called, so isCallSupportAction returns false
     * for every action until then.
     */
    protected List<Integer> actionsList = Collections.emptyList();
    protected boolean isSecuredCall = false;
    protected boolean conference = false;
    protected boolean conferenceMaster = false;
    public boolean isIncoming;
    public String activeUri = "";
    /**
     * Integer.MIN_VALUE marks that no SIP code is stored; the one-argument setCallState resets it
     * to this value.
     */
    private int sipCode = Integer.MIN_VALUE;
    public boolean isPrompting = false;
    public Call.ExtendedState extendedState = Call.ExtendedState.NONE;
    public CallParticipant firstCallParticipant = new CallParticipant();
    /**
     * Null while the call has only one party; the three-party methods set and clear it.
     */
    public CallParticipant secondCallCallParticipant = null;
    public String channelId="";

    public String deviceID = null;

    /**
     * Milliseconds kept as text and parsed by getTalkingTime.
     */
    protected String talkingTime = null;
    public boolean isRecording = false;
    public boolean isRecordingPaused = false;
    /**
     * -1 means unset; isGSMCall is false for it, and toString labels any non-GSM value as
     * SOFTPHONE.
     */
    protected int callType = -1;
    protected CallStatistics callStatistics = new CallStatistics();

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public int getCallState() {
        return callState;
    }

    /**
     * A null participant gives false even when callState is HELD; otherwise the call counts as
     * held if its state is HELD or the participant is held by the alerter.
     */
    public boolean isCallHeld(CallParticipant callParticipant) {
        if (callParticipant == null) {
            return false;
        }
        return callState == Call.CALL_STATE_HELD || isCallHeldOnAlerter(callParticipant);
    }

    public boolean isCallHeldOnAlerter(CallParticipant callParticipant) {
        if (callParticipant == null) {
            return false;
        }
        if (callParticipant.heldBy == null) {
            return false;
        }
        // The check ignores case, so "Alerter" or "ALERTER" also count as held by the alerter.
        return callParticipant.heldBy.equalsIgnoreCase("alerter");
    }

    /**
     * Parses the stored millisecond string, and throws NumberFormatException if it is not numeric;
     * when nothing is stored it returns the current time instead.
     */
    public long getTalkingTime() {
        if (talkingTime != null) {
            return Long.parseLong(talkingTime);
        }
        return System.currentTimeMillis();
    }

    /**
     * Clears any stored SIP code so a code from an earlier state does not outlive this state
     * change; use the two-argument overload to keep one.
     */
    public void setCallState(int callState) {
        this.callState = callState;
        sipCode = Integer.MIN_VALUE;
    }

    /**
     * Overwrites only number, photo and name; displayedLabel, heldBy, alerter state and start time
     * are left as they were.
     */
    private void updateParticipantData(Call.CallParticipant callParticipant, String participantNumber) {
        callParticipant.displayedNumber = participantNumber;
        callParticipant.displayedPhoto = DataResolver.Companion.getAvatar(participantNumber);
        callParticipant.displayName = DataResolver.Companion.resolveDisplayNameInCallScreen(participantNumber);
    }

    private static CallParticipant createConferenceParticipant(String callerId) {
        CallParticipant cp = new CallParticipant(callerId);

        boolean hasLabel = cp.displayedLabel != null && !cp.displayedLabel.isEmpty();
        boolean hasDisplayName = cp.displayName != null && !cp.displayName.isEmpty()
                && !Objects.equals(cp.displayName, cp.displayedNumber);
        // Falls back to the local contacts only when there is no label and no display name other
        // than the number itself; for example, if the resolver returns "+15551234" for
        // "+15551234", the local contact is searched.
        if (!hasLabel && !hasDisplayName) {
            Contact localContact = LocalContactsFinder.Companion.getLocalContactByPhoneNumber(callerId);
            if (localContact != null && localContact.displayName != null && !localContact.displayName.isEmpty()) {
                cp.displayedLabel = localContact.displayName;
                // The photo is replaced only when the local contact has one; otherwise the
                // resolver's avatar stays.
                if (localContact.publicInfo != null && localContact.publicInfo.urlPhoto != null)
                    cp.displayedPhoto = localContact.publicInfo.urlPhoto;
            }
        }
        return cp;
    }

    /**
     * Reorders the participants so the party matching activeUri sits in the first slot as
     * THREE_WAY and the other party sits in the second slot as HELD. Existing participants are
     * reused and refreshed in place, and new ones are created only when no match is found.
     */
    public synchronized void updateThreePartyParticipants(String activeUri, String inactiveUri) {

        // 1 - Try to update existing participants
        CallParticipant activeTarget = getActiveCallParticipants(activeUri);
        if (activeTarget != null) {
            String callerId = PhonebookUtils.getE164Number(UriHelper.parseNumberFromUri(activeUri), App.Companion.getAppContext(), true);
            updateParticipantData(activeTarget, callerId);
        }

        // A null or empty inactiveUri selects the opposite path, where the held party is taken
        // from whichever stored participant is not the active one instead of being looked up by
        // URI.
        boolean hasInactive = inactiveUri != null && !inactiveUri.isEmpty();
        CallParticipant inactiveTarget = null;

        if (hasInactive) {
            // 2 - Normal path: updating the inactive party
            inactiveTarget = getInactiveCallParticipants(inactiveUri);
            if (inactiveTarget != null) {
                String callerId = PhonebookUtils.getE164Number(UriHelper.parseNumberFromUri(inactiveUri), App.Companion.getAppContext(), true);
                updateParticipantData(inactiveTarget, callerId);
            }
        } else {
            // 3 - Opposite operation
            if (activeTarget == firstCallParticipant) {
                inactiveTarget = secondCallCallParticipant;
            } else if (activeTarget != null && activeTarget == secondCallCallParticipant) {
                inactiveTarget = firstCallParticipant;
            } else {
                inactiveTarget = secondCallCallParticipant;
            }
        }

        // Calculate the final values in the local variables so they can be safely used in the lambdas
        final String finalActiveUri = activeUri;
        final String finalInactiveUri = inactiveUri;
        CallParticipant finalInactiveTarget = inactiveTarget;
        CallParticipant finalActiveTarget = activeTarget;

        // 4 - Assignments + lazy initialization (Only creates if the variable above was null)
        this.firstCallParticipant = Objects.requireNonNullElseGet(finalActiveTarget, () -> {
            String callerId = PhonebookUtils.getE164Number(UriHelper.parseNumberFromUri(finalActiveUri), App.Companion.getAppContext(), true);
            return createConferenceParticipant(callerId);
        });
        this.firstCallParticipant.alerterCallState = AlerterCallState.THREE_WAY;

        if (hasInactive) {
            this.secondCallCallParticipant = Objects.requireNonNullElseGet(finalInactiveTarget, () -> {
                String callerId = PhonebookUtils.getE164Number(UriHelper.parseNumberFromUri(finalInactiveUri), App.Companion.getAppContext(), true);
                return createConferenceParticipant(callerId);
            });
        } else {
            // On the opposite path nothing is created, so the second slot may end up null when no
            // second participant existed.
            this.secondCallCallParticipant = finalInactiveTarget;
        }

        // Definite update of state on the second participant if it exists
        if (this.secondCallCallParticipant != null) {
            this.secondCallCallParticipant.alerterCallState = AlerterCallState.HELD;
        }

        // The start time is set only once, so the call duration survives repeated three-party
        // updates.
        if (this.firstCallParticipant.mStartTime == 0) {
            this.firstCallParticipant.setStartTime();
        }
    }

    /**
     * Collapses a three-party call back to one party: the participant matching activeUri, or a new
     * one built from it, goes into the first slot, and the second slot is cleared.
     */
    public synchronized void removeInactivePartyParticipants(String activeUri) {
        // 1 - Find the active participant
        CallParticipant activeParticipant = getActiveCallParticipants(activeUri);

        // 2 - Create a local reference to control the null value
        final CallParticipant finalActiveParticipant = activeParticipant;
        final String finalActiveUri = activeUri;

        // 3 - Lazy match/assignment of the active participant
        CallParticipant resolvedParticipant = Objects.requireNonNullElseGet(finalActiveParticipant, () -> {
            String userNumber = PhonebookUtils.getE164Number(UriHelper.parseNumberFromUri(finalActiveUri), App.Companion.getAppContext(), false);
            return new CallParticipant(userNumber);
        });
        // The participant is placed in the first slot and its alerter state is cleared before the
        // second slot is dropped below, so no HELD or THREE_WAY marking is left behind.
        this.firstCallParticipant = resolvedParticipant;

        // 4 - Update internal states
        resolvedParticipant.alerterCallState = AlerterCallState.CLEARED;
        this.secondCallCallParticipant = null;

        // 5 - Determine start time
        if (this.firstCallParticipant.mStartTime == 0) {
            this.firstCallParticipant.setStartTime();
        }
    }

    /**
     * Compares the E.164 form of each stored displayedNumber, ignoring case, with the number
     * parsed from the URI. The first slot is checked first, so it wins if both match, and null is
     * returned if neither matches.
     */
    public CallParticipant getActiveCallParticipants(String activeUri) {
        synchronized (this) {
            if (firstCallParticipant != null && PhonebookUtils.getE164Number(firstCallParticipant.displayedNumber, App.Companion.getAppContext(), false).equalsIgnoreCase(UriHelper.parseNumberFromUri(activeUri))) {
                return firstCallParticipant;
            } else if (secondCallCallParticipant != null && PhonebookUtils.getE164Number(secondCallCallParticipant.displayedNumber, App.Companion.getAppContext(), false).equalsIgnoreCase(UriHelper.parseNumberFromUri(activeUri))) {
                return secondCallCallParticipant;
            }
            return null;
        }
    }

    /**
     * Uses the same matching as getActiveCallParticipants; the two differ only in which URI the
     * callers pass.
     */
    public Call.CallParticipant getInactiveCallParticipants(String inactiveUri) {
        synchronized (this) {
            if (firstCallParticipant != null && PhonebookUtils.getE164Number(firstCallParticipant.displayedNumber, App.Companion.getAppContext(), false).equalsIgnoreCase(UriHelper.parseNumberFromUri(inactiveUri))) {
                return firstCallParticipant;
            } else if (secondCallCallParticipant != null && PhonebookUtils.getE164Number(secondCallCallParticipant.displayedNumber, App.Companion.getAppContext(), false).equalsIgnoreCase(UriHelper.parseNumberFromUri(inactiveUri))) {
                return secondCallCallParticipant;
            }
            return null;
        }
    }

    public void setCallStatistics(CallStatistics callStatistics) {
        this.callStatistics = callStatistics;
    }

    public CallStatistics getCallStatistics() {
        return this.callStatistics;
    }

    /**
     * @return true only if this is a GSM call, false otherwise
     */
    public boolean isGSMCall() {
        return callType == TYPE_CALL_GSM;
    }

    /**
     * Unlike the one-argument overload, this stores the supplied SIP code with the new state.
     */
    public void setCallState(int callState, int sipCode) {
        this.callState = callState;
        this.sipCode = sipCode;
    }

    public int getSipCode() {
        return this.sipCode;
    }

    public void setActionsList(List<Integer> actionsList) {
        this.actionsList = actionsList;
    }

    public void setSecuredCall(boolean isSecuredCall) {
        this.isSecuredCall = isSecuredCall;
    }

    public boolean isSecuredCall() {
        return isSecuredCall;
    }

    protected Contact contact;

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return this.contact;
    }

    public void setIstraLinkCallID(String istraLinkCallID) {
        this.istraLinkCallID = istraLinkCallID;
    }

    /**
     * Linear scan of the supported actions; for example, with actions [401, 402], CALL_ACTION_HOLD
     * (404) gives false.
     */
    public boolean isCallSupportAction(int actionID) {
        for (int callActionID : actionsList) {
            if (callActionID == actionID) {
                return true;
            }
        }
        return false;
    }

    public String getIstraLinkCallID() {
        return istraLinkCallID;
    }

    @Override
    public String toString() {
         // Starts from Object's toString (class name and hash) and appends the fields. The display
         // part is always masked, and the participants' numbers are never printed.
         String res =  super.toString();

         res+="callID ["+this.callId;
         res+="] channelId ["+this.channelId;
         res+="] active uri ["+this.activeUri;
         // A state not in STATES prints as null here.
         res+="] state ["+Call.STATES.get(this.callState);
         res+="] direction ["+(isIncoming ? "INCOMING ":"OUTGOUING");
         res+="] actions ["+actionsList.toString();
        res+="] callType ? ["+(callType == TYPE_CALL_GSM ? "GSM " : "SOFTPHONE");
        res+="] display [" + "XXXX";
        res+="] extended state? ["+extendedState+"] ";
        res+="] isRecording ["+isRecording+"] ";
        res+="] device ["+deviceID+"] ";
        res+="] conferenceMaster ? ["+conferenceMaster+"] ";

        return res;
    }

}
