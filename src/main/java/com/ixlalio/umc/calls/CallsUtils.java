/*
 * Static helpers that turn a destination chosen in the UI into a call action. executeCallAction
 * reads the pending action from the CallActionData singleton and either starts a conference,
 * redirects a call or places a new outgoing call through CallMaker. The conference and transfer
 * helpers check the call, send a command to the Grid alerter manager and clear the pending action
 * on each of their exit paths, including the asynchronous success and error callbacks. The two
 * index helpers choose which of up to two on-screen calls counts as active, judged only from the
 * state of the second call.
 */
package com.ixlalio.umc.calls;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galvevik.vera.R;
import com.galvevik.vera.grid.Grid;
import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.helper.UriHelper;
import com.galvevik.vera.grid.model.alerter.AlerterCallState;
import com.galvevik.vera.grid.utils.PhonebookUtils;
import com.ixlalio.umc.calls.models.Call;
import com.ixlalio.umc.calls.models.Contact;
import com.ixlalio.umc.helper.FlavorHelper;
import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository;
import com.ixlalio.umc.swyx.utils.AppearOfflineManager;
import com.ixlalio.umc.utils.CallActionData;
import com.ixlalio.umc.utils.ErrorManager;
import com.ixlalio.umc.utils.Ui;
import com.ixlalio.umca.App;

import java.util.List;

public class CallsUtils {
    private static final String TAG = CallsUtils.class.getSimpleName();

    /**
     * Get index of the active call on screen.
     *
     * @param ongoingCalls - list of calls
     * @return an index on screen, or -1 when there are no calls
     */
    public static int getActiveCallIndex(List<Call> ongoingCalls) {
        // A null or empty list gives -1 and a single call gives 0. With two or more calls, only
        // the second element decides: [held, ringing] gives 1, while [ringing, held] gives 0.
        if (ongoingCalls != null && !ongoingCalls.isEmpty()) {
            if (ongoingCalls.size() == 1) {
                return 0;
            } else {
                if ((ongoingCalls.get(1).getCallState() == Call.CALL_STATE_DIALING) || (ongoingCalls.get(1).getCallState() == Call.CALL_STATE_RINGING)
                        || (ongoingCalls.get(1).getCallState() == Call.CALL_STATE_ESTABLISHED)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * The pending action is cleared on every path, so a rejected request does not stay pending.
     */
    public static void startGridConferenceCreation(Context context, CallLocal callLocal, String destination) {
        if (callLocal == null || callLocal.activeUri == null) {
            Log.e(TAG, "CallLocal or activeUri is null");
            CallActionData.INSTANCE.removeAction();
            return;
        }
        Grid grid = GridProvider.INSTANCE.obtain(App.Companion.getAppContext());
        // The alerter call list may hold at most two calls; a third leg for the conference is
        // refused with an info popup.
        if (grid.getAlerterManager().getCallList().size() == 2) {
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_maxNumberOfCallsExceeded, "", ErrorManager.ErrorLevel.INFO);
            CallActionData.INSTANCE.removeAction();
            return;
        } else if (PhonebookUtils.getE164Number(destination, App.Companion.getAppContext(), false).equalsIgnoreCase(UriHelper.parseNumberFromUri(callLocal.activeUri))) {
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_numberAlreadyEngaged, "", ErrorManager.ErrorLevel.INFO);
            CallActionData.INSTANCE.removeAction();
            return;
        }

        if (callLocal.channelId != null && !callLocal.channelId.isEmpty()) {
            // The raw destination gets a fixed host and port suffix to form the address that the
            // alerter command expects.
            grid.getAlerterManager().callCommand(callLocal.channelId, destination + "@softphone.voipoperator.tel:5071", new PushCallback() {
                @Override
                public void onSuccess() {
                    // The call is read again by id instead of using the captured object, and the
                    // update is dropped if the call no longer exists.
                    CallLocal updatedCallLocal = PhoneControls.getInstance().getCallLocal(callLocal.getCallId());
                    if (updatedCallLocal == null) {
                        CallActionData.INSTANCE.removeAction();
                        return;
                    }
                    Call.CallParticipant participant = new Call.CallParticipant(destination);
                    // The existing party is marked HELD and moved to the second slot, and the new
                    // destination becomes the first participant; updateCall then stores the
                    // swapped pair.
                    updatedCallLocal.firstCallParticipant.alerterCallState = AlerterCallState.HELD;
                    updatedCallLocal.secondCallCallParticipant = updatedCallLocal.firstCallParticipant;
                    updatedCallLocal.firstCallParticipant = participant;
                    PhoneControls.getInstance().updateCall(updatedCallLocal.getCallId(), updatedCallLocal);
                    CallActionData.INSTANCE.removeAction();
                }

                @Override
                public void onError(GridError gridError) {
                    CallActionData.INSTANCE.removeAction();
                    Toast.makeText(context, gridError.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            CallActionData.INSTANCE.removeAction();
            Log.d(TAG, "Channel id is null");
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_genericError, App.Companion.getAppContext().getString(R.string.error_phonecontrol_channelIdError), ErrorManager.ErrorLevel.INFO);
        }
    }

    /**
     * Works like the conference flow, with the same same-number check, but sends a transfer
     * command and leaves the local call untouched on success. Unlike the conference flow, it does
     * not check the call count or the active URI first.
     */
    public static void directTransferAlerterCall(Context context, CallLocal callLocal, String destination) {
        Grid grid = GridProvider.INSTANCE.obtain(context);
        if (PhonebookUtils.getE164Number(destination, App.Companion.getAppContext(), false).equalsIgnoreCase(UriHelper.parseNumberFromUri(callLocal.activeUri))) {
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_numberAlreadyEngaged, "", ErrorManager.ErrorLevel.INFO);
            CallActionData.INSTANCE.removeAction();
            return;
        }
        if (callLocal.channelId != null && !callLocal.channelId.isEmpty()) {
            grid.getAlerterManager().transferCommand(callLocal.channelId, destination + "@softphone.voipoperator.tel:5071", new PushCallback() {
                @Override
                public void onSuccess() {
                    CallActionData.INSTANCE.removeAction();
                }

                @Override
                public void onError(GridError gridError) {
                    CallActionData.INSTANCE.removeAction();
                    Toast.makeText(context, gridError.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            CallActionData.INSTANCE.removeAction();
            Log.d(TAG, "Channel id is null");
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_genericError, App.Companion.getAppContext().getString(R.string.error_phonecontrol_channelIdError), ErrorManager.ErrorLevel.INFO);
        }
    }

    /**
     * Merges the legs on the call's channel. The null callback means no success or error is
     * reported back.
     */
    public static void finalizeGridConference(Grid grid, Call call) {
        grid.getAlerterManager().conferenceCommand(call.channelId, null);
    }

    /**
     * Get index of the inactive call on screen.
     *
     * @param ongoingCalls - list of calls
     * @return the inactive call index on screen, or -1 when there is none
     */
    public static int getNonActiveCallIndex(List<Call> ongoingCalls) {
        // This is the mirror of getActiveCallIndex: one call gives -1 because there is no second
        // call, and with two calls the other index is returned. For example, [held, ringing] gives
        // 0.
        if (ongoingCalls != null && !ongoingCalls.isEmpty()) {
            if (ongoingCalls.size() == 1) {
                return -1;
            } else {
                if ((ongoingCalls.get(1).getCallState() == Call.CALL_STATE_DIALING) || (ongoingCalls.get(1).getCallState() == Call.CALL_STATE_RINGING)
                        || (ongoingCalls.get(1).getCallState() == Call.CALL_STATE_ESTABLISHED)) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
        return -1;
    }

    /**
     * Redirect an incoming call to a user
     *
     * @param call        - The current incoming call that will be redirected
     * @param destination - The number/address of the user that the call will be redirected to
     */
    public static void makeRedirect(final View v, final Call call, String destination) {
        // The redirect popup is shown before the redirect is issued. A null call still shows it
        // and blocks the button, but nothing is redirected.
        ErrorManager.showPopup(v.getContext(),
                R.string.callcontrol_text_call_options_redirect,
                v.getContext().getResources().getString(R.string.callcontrol_text_call_options_redirect_dialog),
                ErrorManager.ErrorLevel.INFO, true);
        if (call != null) {
            PhoneControls.getInstance().redirect(call, destination);
        }
        Ui.blockButtonInputTemporarily(v);
    }

    public static void executeCallAction(final View v, String destination) {
        // This is read before the early returns but used only by the CONFERENCE branch, as a guard
        // that some call is active.
        CallLocal activeLocalCall = PhoneControls.getInstance().getActiveLocalCall();
        if (!AppearOfflineManager.INSTANCE.getCallsAvailableOnThisDeviceState().getValue() || FlavorHelper.INSTANCE.isSmartMobileApp()) {
            // Calls run through the native dialer when calls are not available on this device, and always in the Smart mobile app
            CallMaker.getInstance().openNativeDialer(destination);
            return;
        }

        // Two local calls is the limit. Returning here skips removeAction below, so the pending
        // action stays set.
        if (PhoneControls.getInstance().getMapLocalCallsSize() == 2) {
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_genericError, App.Companion.getAppContext().getString(R.string.error_phonecontrol_maxNumberOfCallsExceeded), ErrorManager.ErrorLevel.WARNING);
            return;
        }

        switch (CallActionData.INSTANCE.getAction()) {
            case CONFERENCE: {
                if (activeLocalCall != null) {
                    // The conference target is the call stored with the pending action, not
                    // activeLocalCall.
                    startGridConferenceCreation(v.getContext(), PhoneControls.getInstance().getCallLocal(CallActionData.INSTANCE.getCallID()), destination);
                } else {
                    Log.e(TAG, "Active call is null");
                }
                break;
            }

            case DIRECT: {
                // An empty stored call id skips the redirect but still falls through to clearing
                // the action. An unknown id returns early and leaves the action set.
                if (!CallActionData.INSTANCE.getCallID().isEmpty()) {
                    CallLocal callLocal = PhoneControls.getInstance().getCallLocal(CallActionData.INSTANCE.getCallID());
                    if (callLocal == null) {
                        Log.d(TAG, "Call is null for call id " + CallActionData.INSTANCE.getCallID());
                        return;
                    }
                    makeRedirect(v, callLocal, destination);
                }
                break;
            }
            default: {
                // Any action other than conference or redirect places a plain new call, using the
                // caller-id hiding and preferred caller id from the repository.
                makeCall(v, destination, null, false, SwyxCallerIdRepository.INSTANCE.isHidden(), SwyxCallerIdRepository.INSTANCE.getPreferredCallerIdString());
                break;
            }
        }
        // Clears the pending action once a branch has been dispatched. The conference path may
        // clear it again later from its callback.
        CallActionData.INSTANCE.removeAction();
    }

    // Helper function to create an outgoing call and to initiate it
    public static void makeCall(final View v, String number, Contact contact,
                                boolean forceSecureCall,
                                boolean hideNumber,
                                String preferredCallerId) {
        // The call is always created with the internal destination type; the contact may be null,
        // as executeCallAction passes it.
        CallLocal callNew = CallLocal.createOutgoingCall(number, Call.TYPE_DESTINATION_INTERNAL, contact, forceSecureCall,
                hideNumber, preferredCallerId);

        // sending it to the CallMaker to make a call.
        CallMaker.getInstance().makeCall(callNew);

        // The view is optional here, so non-UI callers can pass null.
        if (v != null) {
            Ui.blockButtonInputTemporarily(v);
        }
    }

    /**
     * Same as makeCall, but the launch method is forced and secure calling is never forced. The
     * view must not be null.
     */
    public static void makeCallForcedMode(final View v,
                                          String number,
                                          Contact contact,
                                          int forcedCallType,
                                          boolean hideNumber,
                                          String preferredCallerId) {

        CallLocal callNew = CallLocal.createOutgoingCall(number, Call.TYPE_DESTINATION_INTERNAL, contact, false, hideNumber, preferredCallerId);

        // forcing the way to call
        callNew.setForceLaunchBy(forcedCallType);

        // sending it to the CallMaker to make a call.
        CallMaker.getInstance().makeCall(callNew);

        Ui.blockButtonInputTemporarily(v);
    }
}
