/*
 * Keeps the app's registry of live calls and turns call-state updates into map changes, UI events,
 * popups and Android Telecom calls. Softphone calls are stored in one map through handleCallLocal,
 * and calls reported by the alerter service are stored in a second map through handleGSMCalls;
 * lookups check the softphone map first. Commands from the UI or Telecom are routed by call type,
 * either to the softphone wrapper or to alerter server commands, whose callbacks can feed results
 * back through handleCallLocal. The single instance comes from getInstance, which registers it on
 * the default EventBus and attaches or detaches a native phone-state listener depending on whether
 * Telecom is enabled; a LOG_OFF event unregisters it again.
 */
package com.ixlalio.umc.calls;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.telecom.CallAttributesCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.model.alerter.AlerterCallMeta;
import com.galvevik.vera.grid.model.alerter.AlerterCallParty;
import com.galvevik.vera.grid.model.alerter.AlerterCallState;
import com.galvevik.vera.grid.utils.PhonebookUtils;
import com.ixlalio.umc.calls.models.Call;
import com.ixlalio.umc.calls.models.Contact;
import com.ixlalio.umc.calls.receivers.NativeGSMStateObserver;
import com.ixlalio.umc.grid.compose.utils.TimeUtils;
import com.ixlalio.umc.helper.DataResolver;
import com.ixlalio.umc.telecom.TelecomUtil;
import com.ixlalio.umc.telecom_stable.TCallRepo;
import com.ixlalio.umc.telecom_stable.TelecomAudioDiagnostics;
import com.ixlalio.umc.utils.CallControlUIHelper;
import com.ixlalio.umc.utils.ErrorManager;
import com.ixlalio.umc.utils.LifeCycleFactory;
import com.ixlalio.umc.utils.LocalContactsFinder;
import com.ixlalio.umc.utils.NavigateTo;
import com.ixlalio.umc.utils.Ui;
import com.ixlalio.umc.utils.common.Logger;
import com.ixlalio.umca.App;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import network.NetworkStatusTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A singleton whose call maps and switching state are static, so every caller shares them; the
 * instance itself adds only the network tracker and the phone-state observer.
 */
public class PhoneControls {
    // region static constants
    public static final String SYNC = "PCSSync";
    /**
     * These type strings are matched in onMessageEvent. LOG_IN initializes call state and the UI
     * helper, LOG_OFF stops the softphone and resets this instance, and REFRESH_CALL is accepted
     * with no action. Any other type, SYNC included, only logs a warning.
     */
    public static final String LOG_IN = "PCSLogIn";
    public static final String LOG_OFF = "PCSLogOff";
    public static final String REFRESH_CALL = "PCS_REFRESH_CALL";
    private static final String ACTION_DISCONNECT_1 = "leave";
    /**
     * Upper bound for canMakeAnOutgoingCall: a new outgoing call is refused once the softphone map
     * holds this many entries.
     */
    private static final int MAX_NUMBER_OF_LOCAL_CALLS = 2;
    private static final String TAG = "PhoneControls";
    /**
     * Created eagerly at class load; getInstance returns this same object after making sure it is
     * registered on the bus.
     */
    private static final PhoneControls instance = new PhoneControls();
    /**
     * Softphone calls keyed by call ID. handleCallLocal adds or removes entries according to the
     * call state, and reset and resetCallLocal clear the map.
     */
    private static final ConcurrentMap<String, CallLocal> mapCallLocal = new ConcurrentHashMap<>();
    /**
     * Alerter-reported calls keyed by call ID. handleGSMCalls rebuilds it from each alerter call
     * list, and dropAllGSMCalls empties it.
     */
    private static final ConcurrentMap<String, CallLocal> mapGSMCallLocal = new ConcurrentHashMap<>();
    /**
     * Contacts keyed by dialed number. When the call's dialed number has an entry here,
     * handleCallLocal uses it in place of a phone-book lookup.
     */
    private static final Map<String, Contact> mapDialedFound = new HashMap<>();
    /**
     * Name and number captured by cacheOutgoingCallDisplayData while an outgoing call is still
     * live. postOutgoingCallFailedEvent reads and removes the entry when the call fails, so the
     * failure event can show what the user saw before the drop.
     */
    private static final Map<String, FailedOutgoingCallDisplayData> failedOutgoingDisplayDataByCallId = new ConcurrentHashMap<>();
    private static final String TELECOM_LOG_TAG = "TelecomStable_PhoneControls";
    /**
     * Channel UUID of the alerter call being switched to, or the empty string when no switch is
     * running. The off-hook listener checks it, so an off-hook during a switch does not hold
     * softphone calls.
     */
    private static final AtomicReference<String> gsmSwitchingOngoing = new AtomicReference<>("");
    /**
     * Call IDs that have been registered with the Android Telecom framework while ringing.
     */
    private static final java.util.Set<String> telecomRegisteredCallIds =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Non-null only while the native phone-state listener is attached; getInstance,
     * addPhoneListener and reset create, attach and drop it.
     */
    private NativeGSMStateObserver gsmObserver = null;
    /**
     * Callbacks from the native phone-state observer. Only the off-hook state triggers work; the
     * other states just log.
     */
    private final NativeGSMStateObserver.GSMCallStateListener gsmCallStateListener = new NativeGSMStateObserver.GSMCallStateListener() {
        @Override
        public void onCallStateIDLE() {
            Logger.d("RCV GSM PHONE IDLE");
        }

        @Override
        public void onCallStateOFFHOOK() {
            // When the native line goes off-hook while softphone calls exist, every one of them is
            // put on hold. If a switch to an alerter call is in progress, nothing is held.
            if (getMapLocalCallsSize() > 0 && !getGsmSwitchingOngoing()) {
                Logger.d("RCV GSM PHONE OFF-HOOK -> Hold active VOIP calls");
                holdLocalsCalls();

                // The message template is filled with the application name taken from resources.
                final String message = String.format(
                    App.Companion.getAppContext().getString(R.string.phonecontrol_info_holdSoftphoneCall),
                    App.Companion.getAppContext().getString(R.string.application_name));

                // The listener callback may run off the main thread, so the toast is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(App.Companion.getAppContext(), message, Toast.LENGTH_LONG).show());
            } else {
                Logger.d("RCV GSM PHONE OFF-HOOK -> no VOIP calls(" + getMapLocalCallsSize() + ") or switching to GSM call is in progress(" + getGsmSwitchingOngoing() + ")");
            }
        }

        @Override
        public void onCallStateRINGING() {
            Logger.d("RCV GSM PHONE RINGING");
        }

        @Override
        public void onDefaultCallState(int phoneStateChange) {
            Logger.d("RCV GSM PHONE STATE CHANGE " + phoneStateChange);
        }
    };
    // endregion

    // region variables
    private final NetworkStatusTracker networkStatusTracker;
    // endregion

    // region constructor
    private PhoneControls() {
        // Obtained once. disconnect reads its current network status to decide whether to
        // force-drop a call locally.
        networkStatusTracker = NetworkStatusTracker.Companion.getInstance(App.Companion.getAppContext());
    }
    // endregion

    public void startSwitchingToGSM(String channelUUId) {
        // Records which channel the switch targets; handleGSMCalls calls finishGSMSwitching when
        // that channel is reported established.
        Log.i(TAG, "startSwitchingToGSM::channelUUID:" + channelUUId);

        PhoneControls.gsmSwitchingOngoing.set(channelUUId);
    }

    public void finishGSMSwitching() {
        Log.i(TAG, "finishGSMSwitching");

        // The empty string is what getGsmSwitchingOngoing and isGSMSwitching treat as no switch
        // running.
        PhoneControls.gsmSwitchingOngoing.set("");
    }

    /**
     * True for any non-empty stored channel UUID, whichever channel it is.
     */
    public static boolean getGsmSwitchingOngoing() {
        return !PhoneControls.gsmSwitchingOngoing.get().isEmpty();
    }

    /**
     * True only for the channel being switched to. Example: with "abc" stored, "abc" gives true
     * and "xyz" gives false; after finishGSMSwitching, every argument gives false.
     */
    public static boolean isGSMSwitching(String channelUUId) {
        if (!PhoneControls.gsmSwitchingOngoing.get().isEmpty()) {
            return PhoneControls.gsmSwitchingOngoing.get().equals(channelUUId);
        }

        return false;
    }

    /**
     * Initialize. Add phone listener and the eventBus register
     *
     * @return PhoneControls instance
     */
    public static PhoneControls getInstance() {
        // Registration is checked on every call because reset unregisters the instance on log-off;
        // the next getInstance puts it back on the bus.
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        // With Telecom disabled by the user, the app watches the native phone state itself. With
        // Telecom enabled, any attached observer is removed and dropped, so the two modes never
        // run together.
        if (!TelecomUtil.INSTANCE.isTelecomEnabledByUser()) {
            if (instance.gsmObserver == null) {
                // On a thread without a looper, attaching is posted to the main looper; otherwise
                // it happens on the calling thread.
                if (Looper.myLooper() == null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Logger.d("Add gsm listener - looper");
                        instance.addPhoneListener();
                    });
                } else {
                    Logger.d("Add gsm listener - main thread");

                    instance.addPhoneListener();
                }
            }
        } else {
            if (instance.gsmObserver != null) {
                instance.gsmObserver.removePhoneStateListener();
            }
            instance.gsmObserver = null;
        }

        return instance;
    }

    /**
     * Softphone calls take precedence: the first one found established, dialing or ringing is
     * returned. Only if none qualifies is an established alerter call searched for; null means
     * neither map has one. Order within a map follows the concurrent map's iteration, so with two
     * qualifying calls either may come back.
     */
    public CallLocal getActiveLocalCall() {
        for (CallLocal c : mapCallLocal.values()) {
            if (c.getCallState() == Call.CALL_STATE_ESTABLISHED ||
                c.getCallState() == Call.CALL_STATE_DIALING ||
                c.getCallState() == Call.CALL_STATE_RINGING) {
                return c;
            }
        }
        for (CallLocal c : mapGSMCallLocal.values()) {
            if (c.getCallState() == Call.CALL_STATE_ESTABLISHED) {
                return c;
            }
        }
        return null;
    }

    /**
     * Event publish internal for PhoneControls
     *
     * @param ec EventControl
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(final EventControl ec) {
        // The bus delivers this on a background thread, so the handlers reached from here run off
        // the main thread.
        Logger.d("RCV EventControl " + ec);
        switch (ec.type) {
            case LOG_IN:
                CallState.initialize();
                CallControlUIHelper.initialize();
                break;
            case LOG_OFF:
                Logger.d("LOG_OFF");
                Logger.d("stopPhone()");
                SoftphoneWrapper.stopPhone();
                reset();
                break;
            case REFRESH_CALL:
                break;
            default:
                Logger.w("Event type not handled " + ec.type);
        }
    }

    /**
     * Registers the native GSM call state listener.
     */
    private synchronized void addPhoneListener() {
        // Reuses an existing observer, so repeated calls attach the same listener object. The
        // method is synchronized because getInstance can reach it both directly and through a
        // main-looper post.
        if (gsmObserver == null) {
            gsmObserver = new NativeGSMStateObserver(gsmCallStateListener);
        }
        gsmObserver.addPhoneStateListener();
    }

    /**
     * Reverses getInstance: unregisters from the bus, detaches the phone listener and clears the
     * softphone call map, then destroys the shared call state. A later getInstance redoes the
     * registration.
     */
    private void reset() {
        if (EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
        if (gsmObserver != null) {
            gsmObserver.removePhoneStateListener();
        }
        gsmObserver = null;
        mapCallLocal.clear();
        CallState.destroy();
    }

    // ^ Event handlers

    // v Errors handlers
    private void handleGSMError(int res_id, final boolean swap) {
        // Shows an info popup. When swap is true, the popup gets a two-button callback whose
        // confirm action opens the native dialer after 200 ms; otherwise it has no callback.
        ErrorManager.showPopup(App.Companion.getAppContext(), res_id, "",
            ErrorManager.ErrorLevel.INFO,
            swap ? new ErrorManager.Message.CallBack() {
                @Override
                public void callBack() {
                    // wait a little before launching the call
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent i = new Intent(Intent.ACTION_CALL_BUTTON);
                                // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                // started from the application context rather than from an
                                // activity; a failure to start it is only logged.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                App.Companion.getAppContext().startActivity(i);
                            } catch (Exception e) {
                                Logger.e("Cannot start native call ", e);
                            }
                        }
                    }, 200);
                }

                @Override
                public boolean isSingleButton() {
                    return false;
                }
            } : null);
    }

    /**
     * Counts every softphone entry whatever its state; dropped calls are not counted because
     * handleCallLocal removes them from the map.
     */
    public synchronized int getMapLocalCallsSize() {
        return mapCallLocal.size();
    }

    public synchronized int getMapLocalGSMCallsSize() {
        return mapGSMCallLocal.size();
    }

    /**
     * Replaces an entry and posts it sticky only while at least one softphone call is tracked. On
     * an empty map the update is discarded and nothing is posted, so this cannot add a first call;
     * only handleCallLocal does that.
     */
    public synchronized void updateCall(String callId, CallLocal callLocal) {
        if (!mapCallLocal.isEmpty()) {
            mapCallLocal.put(callId, callLocal);

            EventBus.getDefault().postSticky(callLocal);
        }
    }

    public synchronized void updateGSMCall(String callId, CallLocal callLocal) {
        Log.d(TAG, "Update GSM call " + callLocal);

        // Same rule as updateCall, applied to the alerter map. In addition, a first participant in
        // CALLING state opens the in-call screen as a new task before the sticky post.
        if (!mapGSMCallLocal.isEmpty()) {
            mapGSMCallLocal.put(callId, callLocal);

            if (callLocal.firstCallParticipant.alerterCallState == AlerterCallState.CALLING) {
                Log.d(TAG, "Open In-call activity, GSM call is in CALLING state");

                NavigateTo.InCallActivityAsNewTask(App.Companion.getAppContext(),null);
            }

            EventBus.getDefault().postSticky(callLocal);
        }
    }

    public synchronized boolean hasLocalCalls() {
        return !mapCallLocal.isEmpty();
    }

    public synchronized boolean hasGSMLocalCalls() {
        return !mapGSMCallLocal.isEmpty();
    }

    /**
     * Indicates if a conference is ongoing
     *
     * @return a boolean indicating if a conference is ongoing
     */
    public boolean hasConferenceOngoing() {
        // Any softphone call whose extended state is not NONE counts as a conference in progress.
        synchronized (this) {
            for (CallLocal c : mapCallLocal.values()) {
                if (c.extendedState != Call.ExtendedState.NONE) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Indicates if an outgoing call can be made
     *
     * @return a boolean indicating if an outgoing call can be made
     */
    public synchronized boolean canMakeAnOutgoingCall() {
        // Example: one ordinary softphone call gives 1 < 2, so a new call is allowed. A second
        // call, or any call in a non-NONE extended state, refuses it.
        return !hasConferenceOngoing() && getMapLocalCallsSize() < MAX_NUMBER_OF_LOCAL_CALLS;
    }

    // ^ Errors handlers

    // region operational method (actions on call)

    /**
     * @param callID the call identifier whose is requested to be answered
     */
    public void answerCall(String callID) {
        // IDs missing from the softphone map, alerter call IDs included, are ignored silently.
        final Call call = mapCallLocal.get(callID);
        if (call != null) {
            answerCall(call);
        }
    }

    /**
     * @param call the call that is being answered
     */
    public void answerCall(Call call) {
        Logger.d("PCS: answerCall()");
        // Only incoming calls can be answered. Alerter calls get an info popup instead; softphone
        // calls are answered through the wrapper, and the incoming-call notification is hidden
        // with a ccnni10 event carrying false.
        if (call.isIncoming) {
            if (call.isGSMCall()) {
                Logger.i("Ask answer On GSM call. This is not allowed!");

                ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_answerbyGSM,
                    "", ErrorManager.ErrorLevel.INFO);
            } else {
                SoftphoneWrapper.answerCall(call.getCallId());
                Log.i("Telecom", "Hide Incoming Notification 2");
                EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("ccnni10", false, call.isGSMCall(), call.getCallId()));
            }
        } else {
            Logger.w("Required to answer call, to an outgoing call. This is unexpected");
        }
    }

    private void holdLocalsCalls() {
        // Holds every softphone call through the wrapper; used when the native line goes off-hook.
        if (hasLocalCalls()) {
            for (CallLocal c : mapCallLocal.values()) {
                SoftphoneWrapper.holdCall(c.getCallId());
            }
        }
    }

    /**
     * @param call the call that is being put on hold
     */
    public void holdCall(Call call) {
        // Alerter calls cannot be held from here; the user gets a popup offering to open the
        // native dialer instead.
        if (call.isGSMCall()) {
            Logger.d("Ask hold On GSM call. This is not supported by server.");

            handleGSMError(R.string.error_phonecontrol_holdbyGSM, true);
        } else {
            SoftphoneWrapper.holdCall(call.getCallId());
        }
    }

    public void mergeAlerterCalls(Call call) {
        // Sends a transfer command for the call's channel with an empty target. On success the
        // call is marked dropped and passed through handleCallLocal, which removes it from the
        // softphone map and updates the UI, so the argument must be a CallLocal or the cast fails.
        // An error only shows the server message.
        GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getAlerterManager().transferCommand(call.channelId, "", new PushCallback() {
            @Override
            public void onSuccess() {
                call.setCallState(Call.CALL_STATE_DROPPED);
                handleCallLocal(call.getCallId(), (CallLocal) call);
            }

            @Override
            public void onError(GridError error) {
                ErrorManager.showPopup(App.Companion.getAppContext(), error.getErrorMessage(), "",
                    ErrorManager.ErrorLevel.INFO);

            }
        });
    }

    public void toggleAlerterCalls(Call call, PushCallback callback) {
        // Toggle, hold and unhold pass the caller's callback straight to the alerter command, so
        // the caller handles both success and errors.
        GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getAlerterManager().toggleCommand(call.channelId, callback);

    }

    public void holdAlerterCall(Call call, PushCallback callback) {
        GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getAlerterManager().holdCommand(call.channelId, callback);
    }

    public void unholdAlerterCall(Call call, PushCallback callback) {
        GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getAlerterManager().unholdCommand(call.channelId, callback);
    }

    public void endAlerterCall(Call call) {
        // A null call cannot be hung up and shows the generic error popup. Otherwise the hangup is
        // sent for the call's channel, and only a failure shows the server message. The local
        // entry is not touched here; handleGSMCalls removes it once the channel is missing from a
        // later alerter list.
        if (call != null) {
            GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getAlerterManager().hangupCommand(call.channelId, new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Call " + call.channelId + "successfully ended");
                }

                @Override
                public void onError(GridError error) {
                    Log.d(TAG, "Call " + call.channelId + "failed to end due to " + error.getErrorMessage());
                    ErrorManager.showPopup(App.Companion.getAppContext(), error.getErrorMessage(), "",
                        ErrorManager.ErrorLevel.INFO);
                }
            });
        } else {
            ErrorManager.showPopup(App.Companion.getAppContext(), App.Companion.getAppContext().getString(R.string.error_phonecontrol_genericError),
                    "", ErrorManager.ErrorLevel.INFO);
        }
    }

    public void startAlerterRecording(String channelId) {
        // Recording start, pause and resume each send one alerter command for the channel. Success
        // is only logged; failure shows the server's message in an info popup.
        GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getAlerterManager().startRecording(channelId, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "successfully started recording");
            }

            @Override
            public void onError(GridError error) {
                Log.d(TAG, "Failed to start recording due to " + error.getErrorMessage());
                ErrorManager.showPopup(App.Companion.getAppContext(), error.getErrorMessage(), "",
                    ErrorManager.ErrorLevel.INFO);
            }
        });
    }

    public void pauseAlerterRecording(String channelId) {
        GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getAlerterManager().pauseRecording(channelId, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "successfully paused recording");
            }

            @Override
            public void onError(GridError error) {
                Log.d(TAG, "failed to pause recording due to " + error.getErrorMessage());
                ErrorManager.showPopup(App.Companion.getAppContext(), error.getErrorMessage(), "",
                        ErrorManager.ErrorLevel.INFO);
            }
        });
    }

    public void resumeAlerterRecording(String channelId) {
        GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getAlerterManager().resumeRecording(channelId, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "successfully resumed recording");
            }

            @Override
            public void onError(GridError error) {
                Log.d(TAG, "failed to resume recording due to " + error.getErrorMessage());
                ErrorManager.showPopup(App.Companion.getAppContext(), error.getErrorMessage(), "",
                    ErrorManager.ErrorLevel.INFO);
            }
        });
    }

    /**
     * @param call the call that is being un held
     */
    public void unholdCall(Call call) {
        // Same as holdCall: alerter calls get the popup offering the native dialer.
        if (call.isGSMCall()) {

            Logger.d("Ask unhold On GSM call. This is not supported by server.");

            handleGSMError(R.string.error_phonecontrol_unholdbyGSM, true);
        } else {
            SoftphoneWrapper.unholdCall(call.getCallId());
        }
    }

    /**
     * @param call the call that is receiving the DTMF
     * @param dtmf the dtmf string
     */
    public void sendDTMF(Call call, String dtmf) {
        // Tones go only to softphone calls; a null call or an alerter call just logs a warning.
        if (call != null && !call.isGSMCall()) {
            Logger.d("Send dtmf callId/Dtmf" + call.getCallId() + "/" + dtmf);
            SoftphoneWrapper.sendDTMF(call.getCallId(), dtmf);
        } else {
            Logger.w("Send DTMF should use the native application phone. This should never happens.");
        }
    }

    /**
     * @param call        the call that is being redirected
     * @param destination the destination of the redirected call
     */
    public void redirect(Call call, String destination) {
        // Null calls and alerter calls are ignored without any feedback.
        if (call != null && !call.isGSMCall()) {
            SoftphoneWrapper.redirectCall(call.getCallId(), destination);
        }
    }

    /**
     * @param call the call that will be resumed with a conference
     */
    public void makeConference(Call call) {
        // Hands the call to the conference helper, together with the grid provider obtained from
        // the application context.
        CallsUtils.finalizeGridConference(GridProvider.INSTANCE.obtain(App.Companion.getAppContext()), call);
    }

    /**
     * It disconnect the given call with respect to its type
     *
     * @param call the call to disconnect
     */
    public void disconnect(Call call) {
        // Routes by call type. Alerter calls are only marked dropped locally and left with no
        // actions. Softphone calls are ended through the wrapper, with a local drop when the
        // wrapper has no calls or the network is down.
        Logger.trace("disconnect " + call.getCallId() + "isGSM ? " + call.isGSMCall());
        if (call.isGSMCall()) {
            call.setCallState(Call.CALL_STATE_DROPPED);
            call.setActionsList(Collections.emptyList());
        } else {
            // With no wrapper calls there is nothing to end remotely, so the else branch drops the
            // call locally through handleCallLocal.
            if (SoftphoneWrapper.hasCalls()) {
                SoftphoneWrapper.disconnect(call.getCallId());

                // Abnormal scenario, there is no confirmation from the server.
                // force remove the call.
                if (networkStatusTracker != null && !networkStatusTracker.getNetworkStatus().getValue()) {
                    Logger.d("Disconnect on no Internet");

                    // When the network status reads false, the call is dropped here without
                    // waiting, handleCallLocal removes it, and then the softphone is killed.
                    call.setCallState(Call.CALL_STATE_DROPPED, 200);
                    handleCallLocal(call.getCallId(), (CallLocal) call);

                    SoftphoneWrapper.killSoftphone(false);
                }
            } else {
                call.setCallState(Call.CALL_STATE_DROPPED, 200);
                handleCallLocal(call.getCallId(), (CallLocal) call);
            }
        }
    }

    // endregion

    // region telecom operational method

    /**
     * It disconnect call with the given call id. Called by the telecom
     *
     * @param callID disconnection call ID
     */
    public void disconnect(String callID) {
        // A softphone ID goes through disconnect(Call). An ID found only in the alerter map is
        // hung up on the server instead, and an unknown ID does nothing.
        Call call = mapCallLocal.get(callID);

        if (call != null) {
            disconnect(call);
        } else {
            call = mapGSMCallLocal.get(callID);
            if (call != null) {
                endAlerterCall(call);
            }
        }
    }

    /**
     * It hold call with the given call id. Called by the telecom
     *
     * @param callID to hold
     */
    public void telecomHold(String callID) {
        // Only softphone IDs are acted on; an alerter ID never reaches holdCall's popup from this
        // entry point.
        final Call call = mapCallLocal.get(callID);
        if (call != null) {
            holdCall(call);
        }
    }

    /**
     * It unhold call with the given call id. Called by the telecom
     *
     * @param callID to unhold
     */
    public void telecomUnhold(String callID) {
        final Call call = mapCallLocal.get(callID);
        if (call != null) {
            unholdCall(call);
        }
    }

    // endregion

    // region Other operational methods

    public void transfer(Call call, Call destinationCall) {
        // Alerter calls return without any action or feedback. For softphone calls, any exception
        // from the wrapper is logged and shown as an error popup.
        if (call.isGSMCall()) {
            // no transfer is supported for GSM
        } else {
            Logger.d("Transfer 2 calls called -> Softphone");
            try {
                SoftphoneWrapper.transferCall(call.getCallId(), destinationCall.getCallId());
            } catch (Exception e) {
                Logger.e("Unexpected error on transfer. " + e.getMessage());
                ErrorManager.showPopup(App.Companion.getAppContext(), R.string.callcontrol_transfer_error_message,
                    "", ErrorManager.ErrorLevel.ERROR);
            }
        }
    }

    public void switchLoudspeaker() {
        // Speaker, mute and ringer controls delegate to the softphone wrapper and do not check the
        // call type.
        Logger.w("Switch loudspeaker");
        SoftphoneWrapper.switchLoudspeaker();
    }

    public boolean isSpeakerEnabled() {
        return SoftphoneWrapper.isSpeakerEnabled();
    }


    public void mute() {
        Logger.trace();
        SoftphoneWrapper.mute();
    }

    public void unMute() {
        Logger.trace();
        SoftphoneWrapper.unMute();
    }

    public boolean isMuted() {
        boolean muted = SoftphoneWrapper.isMuted();
        Logger.d(" muted " + muted);
        return muted;
    }

    public void stopRinger() {
        Logger.trace();
        SoftphoneWrapper.stopRinger();
    }

    /**
     * Central entry for softphone state updates. The steps run in a fixed order: map update,
     * contact resolution, display-data cache, Telecom forwarding, failure event, sticky post,
     * screen handling, drop popups, then the local notification.
     */
    public void handleCallLocal(String callId, final CallLocal call) {
        // The state is read once and used throughout, so every branch below acts on the same
        // value.
        final int state = call.getCallState();
        final String mapSummary = "mapCallLocalSize=" + mapCallLocal.size()
                + " mapGSMCallLocalSize=" + mapGSMCallLocal.size()
                + " callIds=" + mapCallLocal.keySet();
        Log.i(TELECOM_LOG_TAG, "handleCallLocal ENTRY callId=" + callId + " callState=" + state
                + " isIncoming=" + call.isIncoming + " isSecured=" + call.isSecuredCall()
                + " displayedNumber=" + (call.firstCallParticipant != null ? call.firstCallParticipant.displayedNumber : "null")
                + " " + mapSummary);
        Logger.trace("callId: " + callId + " state " + state + " isSecured" + call.isSecuredCall() + " istraCallId " + call.getIstraLinkCallID());

        // Every state other than DROPPED keeps or inserts the entry, and DROPPED removes it.
        // Example: DIALING then ESTABLISHED for ID A leaves one entry; a later DROPPED for A
        // leaves the map empty.
        if (state != Call.CALL_STATE_DROPPED) {
            Logger.trace("callId: " + callId + "; state: " + state + "; isSecured: " + call.isSecuredCall() + "; channelId: " + call.channelId);
            mapCallLocal.put(callId, call);
            Log.i(TELECOM_LOG_TAG, "handleCallLocal PUT callId=" + callId + " callState=" + state + " mapCallLocalSizeAfter=" + mapCallLocal.size());
        } else {
            mapCallLocal.remove(callId);
            Log.i(TELECOM_LOG_TAG, "handleCallLocal REMOVE callId=" + callId + " callState=DROPPED mapCallLocalSizeAfter=" + mapCallLocal.size());
            if (mapCallLocal.isEmpty()) {
                if (networkStatusTracker != null && networkStatusTracker.getNetworkStatus().getValue()) {
                }
            }
        }

        // Resolve the displayed name and photo before posting the call sticky.
        if (!hasMOreInformation(call)) {
            // Reuse a contact already found for the dialed number
            if (call.dialedNumber != null && mapDialedFound.get(call.dialedNumber) != null) {
                Contact foundContact = mapDialedFound.get(call.dialedNumber);
                if (foundContact != null) {
                    call.firstCallParticipant.displayedLabel = foundContact.displayName;
                    call.firstCallParticipant.displayedPhoto = (foundContact.publicInfo != null) ? foundContact.publicInfo.urlPhoto : null;
                }
            } else {
                // The external number is preferred for the lookup, and the plain displayed number
                // is used when it is empty. A contact that is found replaces both label and photo;
                // a contact without public info clears the photo.
                String secuCallNumber = TextUtils.isEmpty(call.firstCallParticipant.displayedExternalNumber) ?
                        call.firstCallParticipant.displayedNumber : call.firstCallParticipant.displayedExternalNumber;

                // Look up a local contact for the remote number
                final Contact localContact = LocalContactsFinder.Companion.getLocalContactByPhoneNumber(secuCallNumber);

                if (localContact != null) {
                    call.firstCallParticipant.displayedLabel = localContact.displayName;
                    call.firstCallParticipant.displayedPhoto = (localContact.publicInfo != null) ? localContact.publicInfo.urlPhoto : null;
                }
            }
        } else {
            // A call that already has a via line, or a label that is not a phone number, is left
            // as it is.
            Logger.d("Call detected OK. no search " + call.firstCallParticipant.displayedExternalNumber);
        }

        // Runs before the failure check so a live outgoing call's display data gets saved. For a
        // dropped call it stores nothing, so the data saved by earlier updates is what
        // postOutgoingCallFailedEvent reads.
        cacheOutgoingCallDisplayData(callId, call);

        // Forward call state changes to the Android Telecom framework.
        if (TelecomUtil.INSTANCE.isTelecomEnabledByUser()) {
            Log.i(TELECOM_LOG_TAG, "handleCallLocal calling handleTelecomCall callId=" + callId + " callState=" + state);
            handleTelecomCall(call, callId);
        } else {
            Log.i(TELECOM_LOG_TAG, "handleCallLocal Telecom disabled by user, skipping handleTelecomCall callId=" + callId);
        }

        // Computed once because it decides two things: whether the failure event is posted, and,
        // for 486, 603 and 480, whether the popup below is skipped. The user therefore sees one of
        // the two, not both.
        final boolean displayFailedSoftphoneCallToUnBlockingScreen = shouldHandleOutgoingCallFailure(call);
        if (displayFailedSoftphoneCallToUnBlockingScreen) {
            postOutgoingCallFailedEvent(callId, call);
        }

        // Sticky, so screens that subscribe later still receive the latest state of this call.
        EventBus.getDefault().postSticky(call);
        // Show/dismiss incoming call screen
        if (state == Call.CALL_STATE_RINGING || state == Call.CALL_STATE_DIALING) {
            Log.d("MIRA", "IS INCOMING" + call.isIncoming);
            // Ringing and dialing calls both go to startCallControlActivity; only incoming calls
            // get the incoming-call notification there.
            startCallControlActivity(call, call.isIncoming);
        } else {
            // Any other state hides the incoming-call notification. A call in CALLING extended
            // state, or an established call, opens the in-call screen first.
            if (call.extendedState == Call.ExtendedState.CALLING) {
                NavigateTo.InCallActivityAsNewTask(App.Companion.getAppContext(), null);
            } else if (state == Call.CALL_STATE_ESTABLISHED) {
                NavigateTo.InCallActivityAsNewTask(App.Companion.getAppContext(), null);
            }

            Log.i("Telecom", "Hide Incoming Notification 1");
            EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("ccnni10", false, call.isGSMCall(), callId));
        }

        if (state == Call.CALL_STATE_DROPPED) {
            // A drop clears the call notification only when no softphone call is left; with
            // another call still tracked, the notification stays.
            Logger.d("Disable local notification call ?   calls local/rest: " + getMapLocalCallsSize() + "/");
            // If there are no local calls, reset the Softphone notification
            if (getMapLocalCallsSize() == 0) {
                showLocalNotification(false, "", call.isGSMCall(), callId);
            }

            // Check if is failed to show a popup.
            final int sipcode = call.getSipCode();
            // Known SIP failure codes pick an info popup; codes not listed here show nothing.
            if (sipcode == 404) {
                ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_disconnect_480,
                    "", ErrorManager.ErrorLevel.INFO);
            } else if (sipcode == 415) {
                // Show info alert in case the error is 415 Unsupported Media Type.
                // For a secured call, offer to dial again.

                if (call.isSecuredCall()) {
                    final String destination = call.dialedNumber;
                    final Contact contact = call.getContact();
                    final boolean isHidden = call.isHidden;
                    final String preferredCallerId = call.preferredCallerId;

                    // The 415 popup's confirm callback redials after 500 ms, using the
                    // destination, contact, hidden flag and preferred caller ID captured before
                    // the popup.
                    ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_disconnect_415,
                        "", ErrorManager.ErrorLevel.INFO, new ErrorManager.Message.CallBack() {
                            @Override
                            public void callBack() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallMaker.getInstance().makeCall(CallLocal.createOutgoingCall(destination, Call.TYPE_DESTINATION_INTERNAL, contact, false, isHidden, preferredCallerId));
                                    }
                                }, 500);
                            }

                            @Override
                            public boolean isSingleButton() {
                                return false;
                            }
                        });
                } else {
                    ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_disconnect_480,
                        "", ErrorManager.ErrorLevel.INFO);
                }
            } else if (sipcode == 486) {
                // Skip the popup when the failure is posted as an outgoing call failed event
                if (!displayFailedSoftphoneCallToUnBlockingScreen) {
                    ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_disconnect_486,
                        "", ErrorManager.ErrorLevel.INFO);
                }
            } else if (sipcode == 603) {
                // Skip the popup when the failure is posted as an outgoing call failed event
                if (!displayFailedSoftphoneCallToUnBlockingScreen) {
                    ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_disconnect_603,
                        "", ErrorManager.ErrorLevel.INFO);
                }
            } else if (sipcode == 480) {
                // Skip the popup when the failure is posted as an outgoing call failed event
                if (!displayFailedSoftphoneCallToUnBlockingScreen) {
                    ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_disconnect_480,
                        "", ErrorManager.ErrorLevel.INFO);
                }
            }
        }

        // Show the local notification for established calls and outgoing calls
        if (state != Call.CALL_STATE_DROPPED && (state == Call.CALL_STATE_ESTABLISHED || !call.isIncoming)) {
            // Shown for every live call that is established or outgoing. Example: an outgoing
            // DIALING call shows it, an incoming RINGING call does not, and the same incoming call
            // shows it once ESTABLISHED.
            showLocalNotification(true, call);
        }
    }

    boolean areSoftphoneCalls(HashMap<String, AlerterCallMeta> callList) {
        // True when any softphone call's channel ID is a key of the alerter list, that is, when
        // the alerter list contains a channel belonging to a softphone call.
        boolean contained = false;
        for (CallLocal c : mapCallLocal.values()) {
            for (String id : callList.keySet()) {
                if (Objects.equals(c.channelId, id)) {
                    contained = true;
                    break;
                }
            }
        }

        return contained;
    }

    private boolean isAppCallInProgress(HashMap<String, AlerterCallMeta> callList) {
        // True when some alerter entry is TRANSFERRED and its channel UUID matches a call in
        // either local map; an empty list returns false at once.
        boolean contained = false;

        if (callList.isEmpty())
            return contained;

        for (AlerterCallMeta callMeta : callList.values()) {
            if (getCallLocalByChannelId(callMeta.getChannelUuid()) != null &&
                    callMeta.getState() == AlerterCallState.TRANSFERRED) {
                contained = true;
                break;
            }
        }

        return contained;
    }

    public void handleGSMCalls(HashMap<String, AlerterCallMeta> callList) {
        // Three cases clear all alerter calls and stop: an empty list, a list naming a softphone
        // channel, or a transferred entry that belongs to a local call. Otherwise stale entries
        // are dropped first, then established entries are added or replaced.
        boolean hasVoIPAlerterCalls = areSoftphoneCalls(callList);

        boolean hasActiveAppCall = isAppCallInProgress(callList);
        if (callList.isEmpty() || hasVoIPAlerterCalls || hasActiveAppCall) {
            dropAllGSMCalls();
            return;
        }

        // Each tracked alerter call whose channel is absent from the list is marked dropped,
        // removed from the map and posted.
        for (Call c : CallState.initialize().getGSMCalls()) {
            if (isGSMCallMissing(c, callList)) {
                c.setCallState(Call.CALL_STATE_DROPPED);
                mapGSMCallLocal.remove(c.getCallId());

                // Sticky drop post, so the UI learns of each removed call.
                EventBus.getDefault().postSticky(c);
            }
        }

        // Only ESTABLISHED entries are stored; entries in other states stay out of the map. An
        // established channel that matches the one being switched to ends the switch.
        for (AlerterCallMeta c : callList.values()) {
            if (c.getState() == AlerterCallState.ESTABLISHED) {
                if (isGSMSwitching(c.getChannelUuid())) {
                    finishGSMSwitching();
                }

                CallLocal localGsmCall = creteLocalGsmCall(c);
                Log.d(TAG, "Put GSM with channel ID " + localGsmCall.getCallId());
                // put replaces an existing entry with the same ID, so a repeated list refreshes a
                // call rather than duplicating it.
                mapGSMCallLocal.put(localGsmCall.getCallId(), localGsmCall);
                EventBus.getDefault().postSticky(localGsmCall);
            }
        }
    }

    private CallLocal creteLocalGsmCall(AlerterCallMeta call) {
        // Builds an incoming CallLocal from one alerter entry, forced to the GSM type and given no
        // extended state.
        Log.d(TAG, "creteLocalGsmCall");
        String channelId = call.getChannelUuid();
        String name = call.getDisplayName();

        AlerterCallParty callParty;
        // Use the callee when its display name matches the call's display name, else the caller
        if (call.getCallee() != null && call.getCallee().getDisplayName() != null && call.getCallee().getDisplayName().equalsIgnoreCase(name)) {
            // The callee is chosen only when its display name equals the call's display name,
            // ignoring case. In every other case, a null callee included, the caller is used, and
            // the caller may itself be null.
            callParty = call.getCallee();
        } else {
            callParty = call.getCaller();
        }

        // The internal number comes from the party's internal field when the party has a display
        // name and a non-empty internal value. Otherwise it comes from the user-provided value,
        // and if that is empty too it stays empty.
        String internal = "";
        if (callParty != null) {
            if (callParty.getDisplayName() != null && callParty.getInternal() != null && !callParty.getInternal().isEmpty()) {
                internal = callParty.getInternal();
            } else if (callParty.getUserProvided() != null && !callParty.getUserProvided().isEmpty()) {
                internal = callParty.getUserProvided();
            }
        } else {
            Log.d(TAG, "Call party is null");
        }

        // Numeric display names are formatted as E.164 numbers, other names are kept as they are,
        // and a null name stays null. The atomic reference only serves as a holder here.
        AtomicReference<String> displayName = new AtomicReference<>();
        if (name != null) {
            if (TimeUtils.INSTANCE.isNumeric(name)) {
                displayName.set(PhonebookUtils.getE164Number(name, App.Companion.getAppContext(), true));
            } else {
                displayName.set(name);
            }
        }

        CallLocal callLocal = CallLocal.createIncomingCall(channelId, null, internal, displayName.get());
        callLocal.channelId = channelId;
        callLocal.setForceLaunchBy(Call.TYPE_CALL_GSM);
        callLocal.extendedState = Call.ExtendedState.NONE;

        // A non-null hold marker other than the literal text "null" makes the call HELD, flagged
        // as held by the device when the marker is "device". Otherwise ESTABLISHED alerter entries
        // become established, and anything else becomes dropped.
        if (call.getHeldBy() != null && !Objects.equals(call.getHeldBy(), "null")) {
            callLocal.setCallState(Call.CALL_STATE_HELD);
            callLocal.setHeldByDevice(Objects.equals(call.getHeldBy(), "device"));
        } else if (call.getState() == AlerterCallState.ESTABLISHED) {
            callLocal.setCallState(Call.CALL_STATE_ESTABLISHED);
        } else {
            callLocal.setCallState(Call.CALL_STATE_DROPPED);
        }

        // Both recording flags come from one field: "start" means recording, "pause" means paused,
        // and any other value clears both.
        callLocal.isRecording = Objects.equals(call.getRecording(), "start");
        callLocal.isRecordingPaused = Objects.equals(call.getRecording(), "pause");
        callLocal.deviceID = call.getDevice();

        return callLocal;
    }

    private boolean isGSMCallMissing(Call c, HashMap<String, AlerterCallMeta> callList) {
        // Starts as missing and turns false on the first entry whose channel UUID equals the
        // call's channel ID.
        boolean missingCall = true;
        for (AlerterCallMeta cl : callList.values()) {
            if (Objects.equals(cl.getChannelUuid(), c.channelId)) {
                Log.d(TAG, "Missing GSM call " + cl.getChannelUuid());

                missingCall = false;
                break;
            }
        }

        return missingCall;
    }

    public void dropAllGSMCalls() {
        // Marks every alerter call dropped and posts it sticky, then resets the shared GSM state
        // and clears the map.
        Logger.d("Reset all GSM calls");
        // The drops queue behind the calls posted before them, so none of those comes back after the reset.
        for (CallLocal c : mapGSMCallLocal.values()) {
            c.setCallState(Call.CALL_STATE_DROPPED);
            EventBus.getDefault().postSticky(c);
        }
        CallState.resetGSMState();
        mapGSMCallLocal.clear();
    }

    // Forwards call state changes to the Android Telecom framework (TCallRepo),
    // so that the system knows which audio devices are available for the call.
    private void handleTelecomCall(CallLocal call, String callId) {
        // Maps each local state to one Telecom action: DIALING adds an outgoing call, RINGING an
        // incoming one, ESTABLISHED activates, HELD deactivates and DROPPED ends. Other states
        // only log.
        final int state = call.getCallState();
        TCallRepo callRepository = ((App) App.Companion.getAppContext()).getCallRepository();
        final String stateName = callStateName(state);
        final boolean isIncoming = call.isIncoming;
        final int mapSize = mapCallLocal.size();
        final java.util.Set<String> registered = telecomRegisteredCallIds;
        Log.i(TELECOM_LOG_TAG, "handleTelecomCall ENTRY callId=" + callId + " callState=" + state
                + " (" + stateName + ") isIncoming=" + isIncoming
                + " mapCallLocalSize=" + mapSize + " telecomRegistered=" + registered.contains(callId)
                + " registeredCallIds=" + registered);

        if (state == Call.CALL_STATE_DIALING) {
            String displayNumber = "";
            if (call.dialedNumber != null) {
                displayNumber = call.dialedNumber;
            }
            String displayName = DataResolver.Companion.getDisplayName(call.firstCallParticipant);
            String logMsg = "handleTelecomCall DIALING callId=" + callId
                    + " displayName=" + displayName + " displayNumber=" + displayNumber;
            Log.i(TELECOM_LOG_TAG, logMsg + " -> Create outgoing call");
            // The handle is a tel: URI of the dialed number, empty when the call has none. The
            // call is declared as supporting set-inactive, which is what the HELD branch asks
            // Telecom to do.
            Uri handle = Uri.parse("tel:" + displayNumber);
            CallAttributesCompat callAttributes = new CallAttributesCompat(
                    displayName,
                    handle,
                    CallAttributesCompat.DIRECTION_OUTGOING,
                    CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
                    CallAttributesCompat.SUPPORTS_SET_INACTIVE,
                    null);
            callRepository.addOutgoingCall(callAttributes, callId);
            Log.i(TELECOM_LOG_TAG, "handleTelecomCall DIALING callId=" + callId
                    + " telecomRegistered=" + registered.contains(callId) + " isIncoming=" + call.isIncoming
                    + " (outgoing calls register with Telecom only on RINGING, not DIALING)");
            TelecomAudioDiagnostics.logSystemAudioDevices(App.Companion.getAppContext(), "handleTelecomCall DIALING callId=" + callId);
        } else if (state == Call.CALL_STATE_RINGING) {
            // Mark this call as registered with Telecom.
            if (telecomRegisteredCallIds.contains(callId)) {
                Log.i(TELECOM_LOG_TAG, "handleTelecomCall RINGING callId=" + callId + " already registered with Telecom, skipping addCall");
                return;
            }
            // The ID is recorded before the direction check, so an outgoing call reaching RINGING
            // is marked registered as well, although only incoming calls are passed to
            // onIncomingCallDetected. A repeated RINGING update for the same ID returns early
            // above.
            telecomRegisteredCallIds.add(callId);
            String displayNameRinging = DataResolver.Companion.getDisplayName(call.firstCallParticipant);
            if (call.isIncoming) {
                // Incoming calls use the displayed number for the handle, empty when missing, and
                // the same display-name resolver as outgoing calls.
                String displayNumber = (call.firstCallParticipant.displayedNumber != null)
                        ? call.firstCallParticipant.displayedNumber : "";
                String logMsg = "handleTelecomCall RINGING INCOMING callId=" + callId
                        + " displayName=" + displayNameRinging + " displayNumber=" + displayNumber;
                Log.i(TELECOM_LOG_TAG, logMsg + " -> onIncomingCallDetected");
                Uri handle = Uri.parse("tel:" + displayNumber);
                CallAttributesCompat callAttributes = new CallAttributesCompat(
                        displayNameRinging,
                        handle,
                        CallAttributesCompat.DIRECTION_INCOMING,
                        CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
                        CallAttributesCompat.SUPPORTS_SET_INACTIVE,
                        null);
                callRepository.onIncomingCallDetected(callAttributes, callId);
            }
        } else if (state == Call.CALL_STATE_ESTABLISHED) {
            boolean isRegistered = telecomRegisteredCallIds.contains(callId);
            Log.i(TELECOM_LOG_TAG, "handleTelecomCall ESTABLISHED callId=" + callId
                    + " telecomRegistered=" + isRegistered + " -> setCallActive");
            // setCallActive runs even for an ID not in the registered set; the warning only
            // records that case in the log.
            if (!isRegistered) {
                Log.w(TELECOM_LOG_TAG, "handleTelecomCall ESTABLISHED callId=" + callId
                        + ": call was never registered with Telecom (no addCall) — audio endpoints including hearing aids will not be available");
            }
            callRepository.setCallActive(callId);
        } else if (state == Call.CALL_STATE_HELD) {
            Log.i(TELECOM_LOG_TAG, "handleTelecomCall HELD callId=" + callId + " -> setCallInactive");
            callRepository.setCallInactive(callId);
        } else if (state == Call.CALL_STATE_DROPPED) {
            // Remove from the set regardless of whether it was registered, to keep the set clean.
            telecomRegisteredCallIds.remove(callId);
            Log.i(TELECOM_LOG_TAG, "handleTelecomCall DROPPED callId=" + callId + " -> endCall (removed from telecomRegisteredCallIds)");
            // Telecom is told to end the call after the ID has left the set, so a new RINGING with
            // the same ID would register again.
            callRepository.endCall(callId);
        } else {
            Log.i(TELECOM_LOG_TAG, "handleTelecomCall OTHER callId=" + callId + " callState=" + state
                    + " (" + callStateName(state) + ") (no Telecom action)");
        }
    }

    /**
     * Resets the local call map and the Telecom-registered call IDs.
     */
    public void resetCallLocal() {
        // Unlike reset, this leaves the bus registration, the phone listener and the alerter map
        // untouched.
        Logger.d("PCS: resetCallLocal()");
        mapCallLocal.clear();
        telecomRegisteredCallIds.clear();
    }

    /**
     * It try to extract from both GSM and VOIP calls a local call
     */
    public CallLocal getCallLocal(String callId) {
        // Softphone map first; an ID in neither map returns null.
        if (mapCallLocal.get(callId) != null) {
            return mapCallLocal.get(callId);
        } else {
            return mapGSMCallLocal.get(callId);
        }
    }

    public CallLocal getCallLocalByChannelId(String channelId) {
        // Matches channel IDs ignoring case, softphone calls before alerter calls; returns null
        // when nothing matches.
        for (CallLocal c : mapCallLocal.values()) {
            if (c.channelId.equalsIgnoreCase(channelId)) {
                return c;
            }
        }

        for (CallLocal c : mapGSMCallLocal.values()) {
            if (c.channelId.equalsIgnoreCase(channelId)) {
                return c;
            }
        }

        return null;
    }

    public CallLocal getPickUpCall() {
        // Returns the first call, softphone before alerter, whose first or second participant
        // shows the number "8808" ignoring case, or null if there is none.
        for (CallLocal c : mapCallLocal.values()) {
            if ((c.firstCallParticipant != null && c.firstCallParticipant.displayedNumber.equalsIgnoreCase("8808"))
                    || (c.secondCallCallParticipant != null && c.secondCallCallParticipant.displayedNumber.equalsIgnoreCase("8808"))) {
                return c;
            }
        }

        for (CallLocal c : mapGSMCallLocal.values()) {
            if ((c.firstCallParticipant != null && c.firstCallParticipant.displayedNumber.equalsIgnoreCase("8808"))
                    || (c.secondCallCallParticipant != null && c.secondCallCallParticipant.displayedNumber.equalsIgnoreCase("8808"))) {
                return c;
            }
        }

        return null;
    }

    private static String callStateName(int state) {
        // Readable state names for the Telecom logs; an unlisted value n becomes "CALL_STATE_"
        // followed by n.
        switch (state) {
            case Call.CALL_STATE_RINGING:      return "CALL_STATE_RINGING";
            case Call.CALL_STATE_DIALING:      return "CALL_STATE_DIALING";
            case Call.CALL_STATE_ESTABLISHED:  return "CALL_STATE_ESTABLISHED";
            case Call.CALL_STATE_DROPPED:     return "CALL_STATE_DROPPED";
            case Call.CALL_STATE_HELD:        return "CALL_STATE_HELD";
            case Call.CALL_STATE_IDLE:        return "CALL_STATE_IDLE";
            default:                          return "CALL_STATE_" + state;
        }
    }
    // endregion

    // region helpers for overlay screen
    private void startCallControlActivity(final Call call, final boolean isIncoming) {
        // Launch expanded notification
        // Launch screen
        if (isIncoming) {
            // Incoming calls get an incoming-call notification event carrying body text, call ID
            // and the participant's photo; outgoing dialing calls skip it.
            CallControlUIHelper.initialize();
            String bodyMesaage = getBodyMessage(call);

            CallControlUIHelper.EventCallControlUI event = new CallControlUIHelper.EventCallControlUI("ccnni10", true, call.isGSMCall(), call.getCallId());
            event.bodyMessage = bodyMesaage;
            event.callId = call.getCallId();
            event.image = call.firstCallParticipant.displayedPhoto;
            EventBus.getDefault().post(event);
        }

        // The in-call screen is opened only while the app is in the foreground.
        if (!LifeCycleFactory.isAppBackground()) {
            NavigateTo.InCallActivityAsNewTask(App.Companion.getAppContext(), null);
        }
    }

    private void showLocalNotification(boolean show, Call call) {

        // Body text comes from getBodyMessage, so it matches the wording of the incoming-call
        // notification.
        showLocalNotification(show, getBodyMessage(call), call.isGSMCall(), call.getCallId());
    }

    private void showLocalNotification(boolean show, String bodyMessage, boolean isGSMCall, String callId) {
        Logger.d("show local notification " + show);

        CallControlUIHelper.initialize();

        CallControlUIHelper.EventCallControlUI ev = new CallControlUIHelper.EventCallControlUI("ccln"
                , show, isGSMCall, callId);

        // Hiding also posts a hide event for the incoming-call notification before the ccln event,
        // so both are dismissed by one call.
        if (!show) {
            Log.i("Telecom", "Hide Incoming Notification 3");
            EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("ccnni10", false, isGSMCall, callId));
        }

        ev.bodyMessage = bodyMessage;
        EventBus.getDefault().post(ev);
    }

    private String getBodyMessage(Call call) {
        // Example: label "Reception" with number "+3312" gives "Reception +3312". If the label
        // already contains "+3312", or the number is empty, the label is used alone.
        String bodyMessage = Ui.formatDisplayCallRemoteLabel(call, App.Companion.getAppContext());
        String secondRemote = Ui.formatDisplayCallRemoteNumber(call);

        if (!secondRemote.isEmpty() && !bodyMessage.contains(secondRemote)) {
            bodyMessage += " " + secondRemote;
        }

        return bodyMessage;
    }

    private boolean hasMOreInformation(final Call call) {
        // False for a null call, or for one with no via line whose label is empty or looks like a
        // phone number; in those cases handleCallLocal searches contacts. Example: the label "+33
        // 1 23 45 67 89" gives false, while a plain name gives true.
        return !(call == null || (TextUtils.isEmpty(call.firstCallParticipant.displayedVia)
                        && (TextUtils.isEmpty(call.firstCallParticipant.displayedLabel) || Patterns.PHONE.matcher(call.firstCallParticipant.displayedLabel).matches())));
    }
    // endregion

    /**
     * Determines if the terminated call should be surfaced as a failed outgoing call to the UI.
     */
    private boolean shouldHandleOutgoingCallFailure(final CallLocal call) {
        // All four conditions must hold: the call is outgoing, it is now dropped, and its SIP code
        // is accepted by the flavor check.
        return call != null
                && !call.isIncoming
                && call.getCallState() == Call.CALL_STATE_DROPPED
                && isSupportedOutgoingCallFailureSipCodeForCurrentFlavor(call.getSipCode());
    }

    private boolean isSupportedOutgoingCallFailureSipCodeForCurrentFlavor(final int sipCode) {
        // The accepted codes depend on the flavor check: without it only 486 counts; with it, 480,
        // 486, 600 and 603 count.
        if (!isSwyxFlavor()) {
            // Default mode: only 486 busy.
            return sipCode == 486;
        }

        return sipCode == 480
                || sipCode == 486
                || sipCode == 600
                || sipCode == 603;
    }

    private boolean isSwyxFlavor() {
        return "swyx".equalsIgnoreCase("swyx");
    }

    private void postOutgoingCallFailedEvent(final String callId, final CallLocal call) {
        String displayedName = "";
        String displayedNumber = "";
        String dialedNumber = "";
        // Cached data from the live call takes precedence. Without it, name and number are
        // formatted from the dropped call, falling back to the first participant's label, number
        // or external number, and the dialed number falls back to the displayed number.
        final FailedOutgoingCallDisplayData cachedDisplayData = failedOutgoingDisplayDataByCallId.get(callId);
        if (cachedDisplayData != null) {
            displayedName = cachedDisplayData.displayedName;
            displayedNumber = cachedDisplayData.displayedNumber;
            dialedNumber = cachedDisplayData.dialedNumber;
            Log.i(TAG, "postOutgoingCallFailedEvent using cached data callId=" + callId
                    + " displayedName=" + displayedName + " displayedNumber=" + displayedNumber
                    + " dialedNumber=" + dialedNumber);
        } else {
            try {
                displayedName = Ui.formatDisplayCallRemoteLabel(call, App.Companion.getAppContext());
                displayedNumber = Ui.formatDisplayCallRemoteNumber(call);
            } catch (Exception ex) {
                Logger.w("Failed to format outgoing failed call display data: " + ex.getMessage());
            }

            if (TextUtils.isEmpty(displayedName) && call.firstCallParticipant != null) {
                if (!TextUtils.isEmpty(call.firstCallParticipant.displayedLabel)) {
                    displayedName = call.firstCallParticipant.displayedLabel;
                } else if (!TextUtils.isEmpty(call.firstCallParticipant.displayedNumber)) {
                    displayedName = call.firstCallParticipant.displayedNumber;
                }
            }

            if (TextUtils.isEmpty(displayedNumber) && call.firstCallParticipant != null) {
                if (!TextUtils.isEmpty(call.firstCallParticipant.displayedNumber)) {
                    displayedNumber = call.firstCallParticipant.displayedNumber;
                } else if (!TextUtils.isEmpty(call.firstCallParticipant.displayedExternalNumber)) {
                    displayedNumber = call.firstCallParticipant.displayedExternalNumber;
                }
            }

            dialedNumber = !TextUtils.isEmpty(call.dialedNumber) ? call.dialedNumber : displayedNumber;
        }

        // Failed dropped calls may not have a resolved contact label yet.
        // Reuse the same local phone lookup used elsewhere in PhoneControls.
        final String phoneLookup = !TextUtils.isEmpty(dialedNumber)
                ? dialedNumber
                : displayedNumber;

        // The phone book is consulted only when the name is empty or is just the number. The
        // lookup uses the dialed number, else the displayed number; a contact with an empty name
        // changes nothing.
        if (!TextUtils.isEmpty(phoneLookup) && (TextUtils.isEmpty(displayedName) || displayedName.equals(displayedNumber))) {

            final Contact contact = LocalContactsFinder.Companion.getLocalContactByPhoneNumber(phoneLookup);
            if (contact != null && !TextUtils.isEmpty(contact.displayName)) {
                displayedName = contact.displayName;
            }
        }

        // Final fallbacks: an empty number takes the dialed number, then an empty name takes the
        // number, so the event carries at least a number whenever any was known.
        if (TextUtils.isEmpty(displayedNumber) && !TextUtils.isEmpty(dialedNumber)) {
            displayedNumber = dialedNumber;
        }

        if (TextUtils.isEmpty(displayedName)) {
            displayedName = displayedNumber;
        }

        Log.i(TAG, "postOutgoingCallFailedEvent final displayedName=" + displayedName
                + " displayedNumber=" + displayedNumber + " dialedNumber=" + dialedNumber);

        // Posted sticky, so a screen that opens after the drop still gets it. The cache entry is
        // removed afterwards, so each failure uses its data once.
        EventBus.getDefault().postSticky(
                new EventOutgoingCallFailed(
                        callId,
                        call.getSipCode(),
                        displayedName,
                        displayedNumber,
                        dialedNumber
                )
        );
        failedOutgoingDisplayDataByCallId.remove(callId);
    }

    private void cacheOutgoingCallDisplayData(final String callId, final CallLocal call) {
        // Only live outgoing calls are cached; incoming and dropped calls return early, which
        // keeps the last values from before the drop in the cache.
        if (call == null || call.isIncoming || call.getCallState() == Call.CALL_STATE_DROPPED) {
            return;
        }

        String displayedName = "";
        String displayedNumber = "";
        String dialedNumber = "";
        try {
            displayedName = Ui.formatDisplayCallRemoteLabel(call, App.Companion.getAppContext());
            displayedNumber = Ui.formatDisplayCallRemoteNumber(call);
        } catch (Exception ex) {
            Logger.w("Failed to cache outgoing call display data: " + ex.getMessage());
        }

        if (TextUtils.isEmpty(displayedName) && call.firstCallParticipant != null) {
            displayedName = call.firstCallParticipant.displayedLabel;
        }
        if (TextUtils.isEmpty(displayedNumber) && call.firstCallParticipant != null) {
            displayedNumber = call.firstCallParticipant.displayedNumber;
        }
        dialedNumber = !TextUtils.isEmpty(call.dialedNumber) ? call.dialedNumber : displayedNumber;

        // Stored when either the name or the number is non-empty; each later update for the same
        // ID overwrites the previous snapshot.
        if (!TextUtils.isEmpty(displayedName) || !TextUtils.isEmpty(displayedNumber)) {
            failedOutgoingDisplayDataByCallId.put(
                    callId,
                    new FailedOutgoingCallDisplayData(displayedName, displayedNumber, dialedNumber)
            );
            Log.i(TAG, "cacheOutgoingCallDisplayData callId=" + callId + " displayedName=" + displayedName
                    + " displayedNumber=" + displayedNumber + " dialedNumber=" + dialedNumber);
        }
    }

    /**
     * Immutable snapshot of what was shown for an outgoing call, held in
     * failedOutgoingDisplayDataByCallId until the failure event consumes it.
     */
    private static class FailedOutgoingCallDisplayData {
        final String displayedName;
        final String displayedNumber;
        final String dialedNumber;

        FailedOutgoingCallDisplayData(final String displayedName, final String displayedNumber, final String dialedNumber) {
            this.displayedName = displayedName;
            this.displayedNumber = displayedNumber;
            this.dialedNumber = dialedNumber;
        }
    }

    public void mockOutgoing480ForCurrentCall() {
    }
    // endregion

    public static class EventControl {
        /**
         * Bus event handled by onMessageEvent. Only the type decides what happens there; the call
         * ID and the two flags are not read by that handler.
         */
        public final String type;
        public final String callId;
        public boolean callIsIncoming = false;
        public boolean isAboutCallParties = false;

        public EventControl(String type, String callId) {
            this.type = type;
            this.callId = callId;
        }

        @Override
        public String toString() {
            // Appends the type and ID to the default object string, which is what the receive log
            // in onMessageEvent prints.
            return super.toString() + "type " + type + " callId " + callId;
        }
    }

    /**
     * Sticky bus event posted once per failed outgoing call, with the fallbacks of
     * postOutgoingCallFailedEvent already applied to the name and number.
     */
    public static class EventOutgoingCallFailed {
        public final String callId;
        public final int sipCode;
        public final String displayedName;
        public final String displayedNumber;
        public final String dialedNumber;

        public EventOutgoingCallFailed(
                final String callId,
                final int sipCode,
                final String displayedName,
                final String displayedNumber,
                final String dialedNumber
        ) {
            this.callId = callId;
            this.sipCode = sipCode;
            this.displayedName = displayedName;
            this.displayedNumber = displayedNumber;
            this.dialedNumber = dialedNumber;
        }

        @Override
        public String toString() {
            return "EventOutgoingCallFailed{" +
                    "callId='" + callId + '\'' +
                    ", sipCode=" + sipCode +
                    ", displayedName='" + displayedName + '\'' +
                    ", displayedNumber='" + displayedNumber + '\'' +
                    ", dialedNumber='" + dialedNumber + '\'' +
                    '}';
        }
    }
}
