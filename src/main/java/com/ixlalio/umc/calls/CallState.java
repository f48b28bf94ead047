/*
 * Keeps up to two softphone calls and up to two GSM calls in one EventBus-registered instance.
 * Each incoming Call event goes to one pair of slots, chosen by isGSMCall. An event whose ID
 * matches a slot replaces that slot, dropped calls are cleared, the second slot moves into an
 * emptied first slot, and an unmatched live call goes into the second slot. After a change the
 * instance itself is posted as a sticky event, so subscribers read the current state from it.
 * initialize must run before events arrive, because it does the registration.
 */
package com.ixlalio.umc.calls;

import com.ixlalio.umc.calls.models.Call;
import com.ixlalio.umc.utils.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallState {

    private static final CallState instance = new CallState();

    private Call call1 = null;
    private Call call2 = null;

    private Call callGSM1 = null;
    private Call callGSM2 = null;

    /**
     * Set false when a first softphone or GSM call fills empty slots; only the softphone path sets
     * it true, once call1 is established.
     */
    private boolean dialedCallSuccessful;

    private CallState() {

    }

    /**
     * The isRegistered check means repeated calls register the instance only once.
     */
    public static CallState initialize() {
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Clears only the softphone slots; the GSM slots keep their calls. reset still posts the
     * emptied state as a sticky event after unregistering.
     */
    public static void destroy() {
        CallState currentInstance = CallState.instance;
        if (currentInstance != null) {
            EventBus.getDefault().unregister(currentInstance);
            currentInstance.reset();
        }
    }

    public static void resetGSMState() {
        CallState currentInstance = CallState.instance;
        if (currentInstance != null) {
            currentInstance.resetGSM();
        }
    }

    /**
     * Same slot rules as the softphone path, on the GSM pair. Example: GSM1=A, GSM2=B, and A
     * arrives as dropped: A replaces GSM1, is then cleared, B moves to GSM1, GSM2 becomes null,
     * and the state is posted.
     */
    private void handleGSMCall(final Call call) {
        boolean addedToCallState = false;

        // call state 3 means disconnected
        if (callGSM1 == null && callGSM2 == null) { // No calls currently exists, add the new call to GSM call 1
            // A dropped event while both slots are empty is ignored, and nothing is posted.
            if (call.getCallState() != Call.CALL_STATE_DROPPED) {
                dialedCallSuccessful = false;
                callGSM1 = call;
                EventBus.getDefault().postSticky(instance);
            }
            return;
        }


        //check if this call ID is same as gsm1 if yes, overwrite callGSM1 withe call
        if ((callGSM1 != null) && call.getCallId().equals(callGSM1.getCallId())) {
            addedToCallState = true;
            callGSM1 = call;
        } else if ((callGSM2 != null) && call.getCallId().equals(callGSM2.getCallId())) {
            addedToCallState = true;
            callGSM2 = call;
        }

        if (callGSM1 != null && callGSM1.getCallState() == Call.CALL_STATE_DROPPED) {
            callGSM1 = null;
        }

        if (callGSM2 != null && callGSM2.getCallState() == Call.CALL_STATE_DROPPED) {
            callGSM2 = null;
        }


        //move the gsm2 as gsm1 if gsm1 is null
        if (callGSM1 == null && callGSM2 != null) {
            callGSM1 = callGSM2;
            callGSM2 = null;
        }

        // Runs after the shift, so an unmatched live call always ends up in the second slot,
        // replacing whatever was there.
        if (!addedToCallState) {
            if (call.getCallState() != Call.CALL_STATE_DROPPED) {
                callGSM2 = call;
            }
        }
        EventBus.getDefault().postSticky(instance);
    }

    /**
     * Because it is sticky, the last Call posted before registration is delivered as soon as
     * initialize registers, on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Call call) {

        Logger.d("CallState RCV call " + call);

        boolean addedToCallState = false;

        if (call.isGSMCall()) {
            handleGSMCall(call);
            return;
        }

        //Check if there is no call.  Add the call as call1
        if (call1 == null && call2 == null) { //no calls currently exists, add new to call 1
            if (call.getCallState() != Call.CALL_STATE_DROPPED) {
                dialedCallSuccessful = false;
                call1 = call;
                EventBus.getDefault().postSticky(instance);
            }
            return;
        }


        //check if call1 is to be replaced
        if ((call1 != null) && call.getCallId().equals(call1.getCallId())) {
            addedToCallState = true;
            call1 = call;
        } else if ((call2 != null) && call.getCallId().equals(call2.getCallId())) {
            addedToCallState = true;
            call2 = call;
        }

        // This is to check the call is success or failure (call state 1)
        if (call1 != null && call1.getCallState() == Call.CALL_STATE_ESTABLISHED) {
            dialedCallSuccessful = true;
        }

        if (call1 != null && call1.getCallState() == Call.CALL_STATE_DROPPED) {
            call1 = null;
        }

        if (call2 != null && call2.getCallState() == Call.CALL_STATE_DROPPED) {
            call2 = null;
        }

        //move the call2 as call1 if call1 is null
        if (call1 == null && call2 != null) {
            call1 = call2;
            call2 = null;
        }

        //add as new call2
        if (!addedToCallState) {
            if (call.getCallState() != Call.CALL_STATE_DROPPED) {
                call2 = call;
            }
        }

        EventBus.getDefault().postSticky(instance);

    }

    private synchronized void revert() {
        Call tmp = call1;
        call1 = call2;
        call2 = tmp;
    }

    public List<Call> getCalls() {
        List<Call> ret = new ArrayList<>();
        if (call1 != null) ret.add(call1);
        if (call2 != null) ret.add(call2);
        return ret;
    }

    public List<Call> getGSMCalls() {
        List<Call> ret = new ArrayList<>();
        if (callGSM1 != null) ret.add(callGSM1);
        if (callGSM2 != null) ret.add(callGSM2);
        return ret;
    }


    public void reset() {
        call1 = null;
        call2 = null;
        EventBus.getDefault().postSticky(instance);
    }

    public void resetGSM() {
        callGSM1 = null;
        callGSM2 = null;
        EventBus.getDefault().postSticky(instance);
    }

    /**
     * Searches only the softphone slots and accepts either ID form. It returns null for a null ID
     * or when nothing matches.
     */
    public Call getCall(String callUID) {
        if (callUID == null) return null;
        for (Call call : getCalls()) {
            if (call == null) continue;
            if (callUID.equals(call.getCallId()) || callUID.equals(call.getIstraLinkCallID())) {
                return call;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The size counts softphone calls only; GSM calls are printed but not counted.
        return "CallState : size " + getCalls().size() + " Call1: " + call1 + " Call2: " + call2 + " CallGSM1: " + callGSM1 + " Call2GSM: " + callGSM2;
    }

    public boolean isDialedCallSuccessful() {
        return dialedCallSuccessful;
    }
}
