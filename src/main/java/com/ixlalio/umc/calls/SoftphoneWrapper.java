/*
 * Wraps one shared softphone engine (Softphone) for the whole app. It builds the engine's settings
 * from stored login data, starts and refreshes SIP registration, places and controls calls, and
 * tears the engine down. Engine events arrive through a single callback, which turns them into
 * CallLocal updates handed to PhoneControls and into EventBus posts for registration state,
 * errors, call statistics and hardware changes. Lifecycle work (stack init, registration, stop and
 * kill) runs on one single-threaded executor, and most of it also holds a shared ReentrantLock
 * that the init methods and softphoneLogout take as well. The static softphone field is the shared
 * state: null means no engine, and registration needs Softphone.init and then startPhone to have
 * run first.
 */
package com.ixlalio.umc.calls;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.helper.UUIDHelper;
import com.galvevik.vera.grid.sip.SipCredentials;
import com.galvevik.vera.softphone.amsip.ISoftphoneEvent;
import com.galvevik.vera.softphone.amsip.Softphone;
import com.galvevik.vera.softphone.amsip.SoftphoneConstants;
import com.galvevik.vera.swyx.entity.SwyxConnectorType;
import com.galvevik.vera.swyx.entity.data.SipRegisterToken;
import com.galvevik.vera.swyx.entity.model.ServerLoginData;
import com.galvevik.vera.swyx.login.SwyxLoginManager;
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider;
import com.galvevik.vera.swyx.repository.login.SessionManager;
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;
import com.ixlalio.umc.calls.models.Call;
import com.ixlalio.umc.calls.models.SoftphoneHardwareEvent;
import com.ixlalio.umc.helper.FlavorHelper;
import com.ixlalio.umc.swyx.utils.AppearOfflineManager;
import com.ixlalio.umc.utils.CallActionData;
import com.ixlalio.umc.utils.Strings;
import com.ixlalio.umc.utils.common.Logger;
import com.ixlalio.umc.utils.common.managers.MusicManager;
import com.ixlalio.umca.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

/**
 * All state is static, so every caller shares one engine; the only instance method, destroy, just
 * delegates to stopPhone.
 */
public class SoftphoneWrapper {

    /**
     * Within this class the value only appears in the init log lines; the agent name is built from
     * its own literal.
     */
    public static final String SOFTPHONE_VERSION = "4.0.45.0-R";
    private static final String appName = "vera";
    /**
     * Filled by startPhone from DeviceProperties just before initSoftPhoneBySwyx runs, which
     * passes it to the engine's init together with appName.
     */
    private static String appVersion;
    /**
     * Overwritten with the id of every callback event before the switch, so the network-state
     * cases post statistics under the id of the most recent event.
     */
    public static int callId;
    /**
     * Empty until the first registered or error event, when both this and swyxPnsVersion are
     * re-read from the engine.
     */
    public static String serverUserAgent = "";
    public static String swyxPnsVersion = "";

    /**
     * Key into DataStoreManager holding the custom ringtone URI; an absent or empty value means no
     * custom ringtone.
     */
    public static String RINGTONE_URI_KEY = "ringtone_uri_key";
    private static Softphone softphone = null;
    /**
     * Last CallLocal passed to makeCall. The dialing event copies its number, destination type,
     * contact, secure, hidden and caller-id fields into a fresh outgoing CallLocal, because the
     * engine's call id is only known at that event. It is not cleared afterwards.
     */
    private static CallLocal tmpCall;
    /**
     * Gate for quality-change events. It is cleared on network reconnecting or by
     * stopObservingCallQuality, and set again 10 s after network established or by
     * startObservingCallQuality.
     */
    private static boolean isObservingCallQuality = true;
    /**
     * Set through setWaitingForInvite and cleared by ringing and error events; killSoftphone only
     * logs it.
     */
    private static boolean isWaitingForInvite = false;
    /**
     * Reentrant because stopPhone's task already holds it when it calls softphoneLogout, and
     * startRegister's task holds it when startPhone reaches initSoftPhoneBySwyx, both of which
     * lock it again.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Last URI pushed to the engine, or null when nothing was pushed or a clear was pushed;
     * applyCustomRingtoneToSdkIfNeeded compares the stored value with it.
     */
    private static String lastAppliedRingtoneUriString = null;

    /**
     * Single worker thread, so queued lifecycle tasks run one at a time in submission order. The
     * thread name is what logThread prints for work done here.
     */
    private static final ExecutorService SOFTPHONE_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SoftphoneWrapperThread");
        thread.setDaemon(false);
        return thread;
    });

    /**
     * Invoked by the engine for every event. The event's numeric call id is turned into a string
     * to find the stored CallLocal, and call-state cases write changes back with handleCallLocal
     * under that id. Events for ids with no stored call are dropped in the cases that need one.
     */
    private static final ISoftphoneEvent softphoneCallBack =
            event -> {
                logThread("Softphone callback event=" + event.typeEvent + " callId=" + event.callID);
                PhoneControls callManagement = PhoneControls.getInstance();
                CallLocal currentCall = PhoneControls.getInstance().getCallLocal(String.valueOf(event.callID));
                Logger.d("RCV STATUS(" + event.callID + ") [" + event);
                if (softphone != null)
                    Logger.d("Speaker enabled ? " + softphone.getSpeakerEnabled());
                else {
                    Logger.d("Speaker is not initialized == null");
                }
                // Runs before the switch on every event, so a ringtone changed in preferences
                // reaches the engine at the next event of any kind.
                applyCustomRingtoneToSdkIfNeeded();

                callId = event.callID;

                switch (event.typeEvent) {
                    // Each call-state case refreshes the state, the allowed actions (filtered by
                    // purgeActionsList) and the E2EE flag from the event before handing the call
                    // back.
                    case SoftphoneConstants.CALL_STATE_HELD:
                        if (currentCall != null) {
                            currentCall.setCallState(Call.CALL_STATE_HELD);
                            currentCall.setActionsList(purgeActionsList(event));
                            currentCall.setSecuredCall(event.isInE2EEMode);
                            callManagement.handleCallLocal(currentCall.getCallId(), currentCall);
                        }
                        break;

                    case SoftphoneConstants.CALL_STATE_TALKING:
                        if (currentCall != null) {
                            currentCall.setCallState(Call.CALL_STATE_ESTABLISHED);
                            currentCall.setActionsList(purgeActionsList(event));
                            currentCall.setSecuredCall(event.isInE2EEMode);
                            // The talking time starts here, when the call reaches the established
                            // state.
                            currentCall.startTalkingTime();
                            // The link id is only taken when the event carries one and the call
                            // has none yet, so the first value received stays for the life of the
                            // call.
                            if(!TextUtils.isEmpty(event.istraLinkCallID) && TextUtils.isEmpty(currentCall.getIstraLinkCallID()))
                                currentCall.setIstraLinkCallID(event.istraLinkCallID);

                            callManagement.handleCallLocal(currentCall.getCallId(), currentCall);
                        }
                        break;

                    case SoftphoneConstants.CALL_STATE_SECURECHANGE:
                        if (currentCall != null) {
                            currentCall.setActionsList(purgeActionsList(event));
                            currentCall.setSecuredCall(event.isInE2EEMode);
                            callManagement.handleCallLocal(currentCall.getCallId(), currentCall);
                        }
                        break;

                    case SoftphoneConstants.PHONE_STATUS_INITIALIZED:
                        Logger.d("PHONE_STATUS_INITIALIZED -> Softphone Initialized!");
                        break;
                    // Registered
                    case SoftphoneConstants.PHONE_STATUS_REGISTERED:
                        // Registration finished, so the loading flag set by startRegister is
                        // cleared and calls are marked available on this device before REGISTERED
                        // is posted.
                        AppearOfflineManager.INSTANCE.setLoading(false);
                        serverUserAgent = softphone.getServerUserAgent(false);
                        swyxPnsVersion = softphone.getSwyxPnsVersion(false);
                        AppearOfflineManager.INSTANCE.setCallsAvailableOnThisDevice(true);
                        EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_REGISTERED);
                        break;
                    case SoftphoneConstants.PHONE_STATUS_UNREGISTERED:
                        EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_UNREGISTERED);
                        // Unmutes the music that the call-created event muted.
                        MusicManager.muteMusic(false, App.Companion.getAppContext());
                        break;
                    // Error
                    case SoftphoneConstants.PHONE_STATUS_ERROR:
                        // Logs which engine mode reported the error, the connection error and the
                        // SIP code and reason.
                        Logger.w("Softphone ERROR STATUS : " + (event.isInE2EEMode ? "SoftphoneE2EE" : "SoftphoneSTD") + ' ' + event.softphoneConnectionError + '[' + event.sipCode + ' ' + event.sipReason + ']');
                        // An error ends any wait for an incoming invite.
                        setWaitingForInvite(false);
                        serverUserAgent = softphone.getServerUserAgent(false);
                        swyxPnsVersion = softphone.getSwyxPnsVersion(false);

                        // SIP 403 is posted as DeviceLimitReached so listeners can tell it apart.
                        // For example, code 403 posts DeviceLimitReached, while 408 or 500 post
                        // the generic PHONE_STATUS_ERROR.
                        switch (event.sipCode){
                            //Forbidden
                            case 403:
                                EventBus.getDefault().post(SoftphoneCustomError.DeviceLimitReached);
                                break;
                            default :
                                EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_ERROR);
                                break;
                        }
                        // Every error, whatever the code, schedules a logout check 30 ms later.
                        resetSoftphoneOnError();
                        break;
                    case SoftphoneConstants.CALL_STATE_DESTROYED:
                    case SoftphoneConstants.CALL_STATE_ERROR:
                        // Destroyed and error share one path. The dropped-state check keeps a
                        // second end event for the same call from being handed to PhoneControls
                        // again; the SIP code is stored with the dropped state.
                        if (currentCall != null && currentCall.getCallState() != Call.CALL_STATE_DROPPED) {
                            currentCall.setCallState(Call.CALL_STATE_DROPPED, event.sipCode);
                            currentCall.setActionsList(purgeActionsList(event));
                            callManagement.handleCallLocal(currentCall.getCallId(), currentCall);
                        }
                        if (!hasCalls()) {
                            new Handler(App.Companion.getAppContext().getMainLooper());
                        }
                        break;
                    case SoftphoneConstants.CALL_STATE_CREATED:
                        // Muted when the engine creates a call; unmuted again only by the
                        // unregistered event.
                        MusicManager.muteMusic(true, App.Companion.getAppContext());
                        break;
                    // Call start dialing an outgoing call
                    case SoftphoneConstants.CALL_STATE_DIALING:
                        // Only an outgoing call placed through makeCall can be built here; without
                        // tmpCall there are no number or contact details to use.
                        if (tmpCall == null) {
                            Logger.w("CALL_STATE_DIALING ignored because tmpCall is null");
                            break;
                        }
                        CallLocal localCall = CallLocal.createOutgoingCall(tmpCall.dialedNumber, tmpCall.typeDestination, tmpCall.getContact(), tmpCall.doSecureCall, tmpCall.isHidden, tmpCall.preferredCallerId);
                        // The engine's call id becomes the key from now on, so later events for
                        // this call find it through getCallLocal.
                        localCall.setCallId(String.valueOf(event.callID));
                        localCall.setSecuredCall(event.isInE2EEMode);
                        if(!TextUtils.isEmpty(event.istraLinkCallID)) {
                            localCall.setIstraLinkCallID(event.istraLinkCallID);
                        }
                        callManagement.handleCallLocal(String.valueOf(event.callID), localCall);
                        break;

                    // Incoming call
                    case SoftphoneConstants.CALL_STATE_RINGING:
                        // Incoming call: a new CallLocal is built from the event's number and
                        // display name, with the engine id as key and a null second argument.
                        String remoteDisplay = event.remoteDisplay;
                        String remoteNumber = event.remoteNumber;
                        CallLocal incomingCall = CallLocal.createIncomingCall(String.valueOf(event.callID), null, remoteNumber, remoteDisplay);
                        incomingCall.setActionsList(purgeActionsList(event));
                        incomingCall.setCallState(Call.CALL_STATE_RINGING);
                        incomingCall.setSecuredCall(event.isInE2EEMode);
                        if(!TextUtils.isEmpty(event.istraLinkCallID)) {
                            incomingCall.setIstraLinkCallID(event.istraLinkCallID);
                        }

                        callManagement.handleCallLocal(String.valueOf(event.callID), incomingCall);
                        // Cleared after the call is handed over, because the invite being waited
                        // for has arrived.
                        setWaitingForInvite(false);
                        break;

                    case SoftphoneConstants.CALL_STATE_ALERTING:
                        // Alerting is the far end ringing for a call already stored; its local
                        // state is set to ringing, and the id is written again from the event.
                        if (currentCall != null) {
                            currentCall.setCallId(String.valueOf(event.callID));
                            currentCall.setActionsList(purgeActionsList(event));
                            currentCall.setCallState(Call.CALL_STATE_RINGING);
                            currentCall.setSecuredCall(event.isInE2EEMode);
                            if(!TextUtils.isEmpty(event.istraLinkCallID)) {
                                currentCall.setIstraLinkCallID(event.istraLinkCallID);
                            }

                            callManagement.handleCallLocal(String.valueOf(event.callID), currentCall);
                        }
                        break;

                    // Remote party display update, ignored while a transfer is in progress
                    case SoftphoneConstants.CALL_STATE_RTP_DIRECTIONCHANGE:
                        // Skipped while a transfer is on, so a transfer in progress does not
                        // rename the call's participant.
                        if (!CallActionData.INSTANCE.isTransferModeOn() && currentCall != null) {
                            // The display name is only kept when it differs from the number,
                            // case-insensitively. For example, display "Alice" with number "200"
                            // shows "Alice", while display "200" with number "200" blanks both
                            // label and name.
                            if (!event.remoteDisplay.equalsIgnoreCase(event.remoteNumber)) {
                                currentCall.firstCallParticipant.displayedLabel = event.remoteDisplay;
                                currentCall.firstCallParticipant.displayName = event.remoteDisplay;
                            } else {
                                currentCall.firstCallParticipant.displayedLabel = "";
                                currentCall.firstCallParticipant.displayName = "";
                            }
                            // The shown number is replaced unless Strings.containsHashHash reports
                            // true for the new value, in which case the previous number stays.
                            if (!Strings.containsHashHash(event.remoteNumber)) {
                                currentCall.firstCallParticipant.displayedNumber = event.remoteNumber;
                            }
                            callManagement.handleCallLocal(currentCall.getCallId(), currentCall);
                        }
                        break;

                    // Call quality change
                    case SoftphoneConstants.CALL_STATE_QUALITYCHANGE:

                        // While observation is paused, for example between network reconnecting
                        // and 10 s after it is restored, quality events are dropped so they do not
                        // overwrite the reconnecting status.
                        if (!isObservingCallQuality) {
                            Logger.d("Call quality observation paused.");
                            break;
                        }

                      if (currentCall == null) {
                                Logger.w("CALL_STATE_QUALITYCHANGE ignored because currentCall is null. callId=" + event.callID);
                                break;
                            }
                            // Statistics are read from the engine for this event's call, stored on
                            // the call and posted with the call id as a string.
                            CallStatistics statistics = formatCallStatistics(event.callID);
                            currentCall.setCallStatistics(statistics);
                            EventBus.getDefault().post(new CallStatisticsEvent(String.valueOf(event.callID), statistics));
                        break;

                    case SoftphoneConstants.CALL_STATE_NETWORK_ESTABLISHED:

                        // Posts a GOOD status at once, but real quality events are only accepted
                        // again after the 10000 ms delay set up below runs on the main thread.
                        Logger.d("NETWORK ESTABLISHED");
                        // Resume observing call quality after a delay
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            isObservingCallQuality = true;
                            Logger.d("CALL QUALITY OBSERVATION STARTED");
                        }, 10000);

                        EventBus.getDefault().post(new CallStatisticsEvent(String.valueOf(callId), new CallStatistics(CallStatistics.CALL_QUALITY_GOOD, false, 0)));

                        break;

                    case SoftphoneConstants.CALL_STATE_NETWORK_RECONNECTING:
                        Logger.d("NETWORK RECONNECTING");

                        Logger.d("CALL QUALITY OBSERVATION STOPPED");
                        // Observation stops before the reconnecting status is posted, so a quality
                        // event cannot replace it.
                        isObservingCallQuality = false;

                        EventBus.getDefault().post(new CallStatisticsEvent(String.valueOf(callId), new CallStatistics(CallStatistics.CALL_QUALITY_RECONNECTING, false, 0)));
                        break;

                    case SoftphoneConstants.CALL_STATE_NO_NETWORK:
                        Logger.d("NO NETWORK");
                        break;

                    case SoftphoneConstants.SPEAKER_OFF:
                        Logger.d("Speaker off");
                        break;
                    case SoftphoneConstants.MICROPHONE_MUTED:
                        // Microphone state is forwarded as a hardware event of the muted type:
                        // true for muted, false for active.
                        EventBus.getDefault().post(new SoftphoneHardwareEvent(SoftphoneHardwareEvent.TYPE_MICROPHONE_MUTED, true));
                        break;
                    case SoftphoneConstants.MICROPHONE_ACTIF:
                        EventBus.getDefault().post(new SoftphoneHardwareEvent(SoftphoneHardwareEvent.TYPE_MICROPHONE_MUTED, false));
                        break;

                    default:
                        Logger.d("ERROR - Unknown Event: " + event.typeEvent);
                }
            };

    /**
     * Only logs and stores the flag; the callback and killSoftphone are the other readers and
     * writers.
     */
    public static void setWaitingForInvite(boolean isWaiting) {
        Logger.d("setWaitingForInvite: " + isWaiting);
        isWaitingForInvite = isWaiting;
    }

    public static boolean isWaitingForInvite() {
        return isWaitingForInvite;
    }

    /**
     * Reads the preference synchronously, with an empty-string default when the key is absent, and
     * maps empty to null so callers test one value.
     */
    private static String getCustomRingtoneUriOrNull() {
        String value = DataStoreManager.getStringSync(RINGTONE_URI_KEY, "");
        return value.isEmpty() ? null : value;
    }

    private static void logThread(String message) {
        Logger.i(message + " thread=" + Thread.currentThread().getName()
                + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
    }

    private static void applyCustomRingtoneToSdkIfNeeded() {
        if (softphone == null) {
            return;
        }

        String currentRingtoneUri = getCustomRingtoneUriOrNull();
        if (currentRingtoneUri == null && lastAppliedRingtoneUriString == null) {
            return;
        }

        lastAppliedRingtoneUriString = currentRingtoneUri;
        softphone.setCustomRingtoneUriString(currentRingtoneUri);
    }

    public static void startObservingCallQuality() {
        isObservingCallQuality = true;
    }

    public static void stopObservingCallQuality() {
        isObservingCallQuality = false;
    }

    /**
     * Runs on the main looper 30 ms after an error event. It logs out only if an engine exists and
     * is still registered in non-secure mode or still has calls; otherwise nothing happens.
     */
    private static void resetSoftphoneOnError() {
        Logger.d("Reset softphone");
        Handler handler = new Handler(App.Companion.getAppContext().getMainLooper());
        handler.postDelayed(() -> {
            boolean isSoftphoneRegistered = softphone != null && (softphone.isRegistered(false) || softphone.getCallsCount() > 0);

            if (isSoftphoneRegistered) {
                Logger.d("Softphone reset ON Error. Softphone is Registered. or have calls");
                Logger.d("softphoneLogout()");
                softphoneLogout();
            } else {
                Logger.d("Softphone reset ON Error. Softphone is not registered and no calls. Do nothing");
            }

        }, 30);
    }

    /**
     * Without an engine only the local call state is reset. With no active calls it resets local
     * calls and logs out. With active calls and schedule true it checks once more after 30 ms with
     * schedule false, so there is at most one retry.
     */
    private static void resetSoftphone(boolean schedule) {
        if (softphone == null) {
            PhoneControls.getInstance().resetCallLocal();
            return;
        }
        int activeCallsCount = softphone.getActiveCallsCount();
        Logger.d("Softphone calls amount: " + activeCallsCount + "");

        if (activeCallsCount < 1) {
            Logger.d("No call anymore Disconnect softphone");
            PhoneControls.getInstance().resetCallLocal();
            softphoneLogout();

        } else if (schedule) {
            Handler handler = new Handler(App.Companion.getAppContext().getMainLooper());
            handler.postDelayed(() -> resetSoftphone(false), 30);
        }
    }

    /**
     * Grid variant of engine setup, built from the installation manager's SIP credentials. The
     * channel must contain '+'; it is split there, so "1234+5678" gives login "1234" and login
     * suffix "+5678", keeping the plus sign in the suffix. Any Throwable leaves softphone null and
     * returns false.
     */
    private static boolean initSoftPhoneByGrid() {
        lock.lock();
        try {
            Logger.i("SPS Init Softphone Settings. With Video.  Version Softphone: " + SOFTPHONE_VERSION);
            Softphone instance = Softphone.getInstance(softphoneCallBack, true);

            SipCredentials sipCredentials = GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getInstallationManager().getSipCredentials();
            // With a missing or malformed channel, installation is started with this same method
            // as its completion callback, and false is returned at once.
            if (sipCredentials.getUmcChannel() == null || sipCredentials.getUmcChannel().isEmpty() || !sipCredentials.getUmcChannel().contains("+")) {
                Logger.w("SIP credentials are not available");
                GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getInstallationManager().install(SoftphoneWrapper::initSoftPhoneByGrid);
                return false;
            }
            int indexPOS = sipCredentials.getUmcChannel().indexOf('+');
            Log.d("WRAPPER", sipCredentials.getUmcChannel());
            Softphone.SoftphoneSettings settings = instance.createSettings();
            settings.community = "";
            settings.registrarServer = "softphone.voip.example:5071";
            settings.proxyAddress = "softphone.voip.example:5071";
            // Agent name is the app name, a fixed version string and the Android release of the
            // device.
            settings.agentName = App.Companion.getAppContext().getString(R.string.application_name) + "/4.0.45.0/2611061411 (OS=Android " + Build.VERSION.RELEASE + ")";
            settings.login = sipCredentials.getUmcChannel().substring(0, indexPOS);
            settings.loginSuffix = sipCredentials.getUmcChannel().substring(indexPOS);
            settings.password = sipCredentials.getPassword();
            // This variant uses TLS signalling and SRTP media, unlike the Swyx variant, which
            // turns both off.
            settings.SIPTLS = true;
            settings.SRTP = true;
            settings.listCodecs = "OPUS,G722,PCMA,PCMU";
            settings.video = true;
            settings.manageBluetooth = false;
            settings.unregisterOnlyAtSignOut = true;
            instance.init(appName, appVersion, App.Companion.getAppContext(), settings);
            Softphone.SoftphoneUserSettings userSettings = instance.getUserSettings();
            userSettings.toneCallEndBeepEnable = true;
            userSettings.toneExtraToneEnable = true;
            userSettings.toneCallWaitingBeepEnable = true;
            userSettings.audioFilterMode = Softphone.SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY;
            instance.setUserSettings(userSettings);
            // Assigned only after init and the user settings succeed, so a failure on the way
            // leaves the field null.
            softphone = instance;
            Logger.i("SPS: Softphone Settings initialized");
            return true;
        } catch (Throwable th) {
            softphone = null;
            Logger.w("SPS: Unexpected error init softphone.", th);
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Swyx variant of engine setup, and the one startPhone uses. The registrar depends on the
     * connector type. Local takes the internal server if it is non-empty, otherwise the external
     * one, and keeps only the host with port 5096: "pbx:9100" becomes "pbx:5096". Other connector
     * types use the loopback address on port 5096.
     */
    private static boolean initSoftPhoneBySwyx() {
        lock.lock();
        try {
            Logger.i("SPS Init Softphone Settings. With Video.  Version Softphone: " + SOFTPHONE_VERSION);
            Softphone instance = Softphone.getInstance(softphoneCallBack, true);
            ServerLoginData loginData = ServerLoginDataProvider.INSTANCE.getSwyxLoginData(App.Companion.getAppContext());
            Softphone.SoftphoneSettings settings = instance.createSettings();
            settings.community = "";
            settings.agentName = App.Companion.getAppContext().getString(R.string.application_name) + "/4.0.45.0/2611061411 (OS=Android " + Build.VERSION.RELEASE + ")";

            if(SwyxLoginManager.INSTANCE.getConnectorType() == SwyxConnectorType.LOCAL)
            {
                loginData.getServerInternal();
                // getServerInternal is read twice, and only the second read picks the server.
                String server = !loginData.getServerInternal().isEmpty() ? loginData.getServerInternal() : loginData.getServerExternal();
                settings.registrarServer = server.split(":")[0] + ":5096";
                settings.proxyAddress = server.split(":")[0] + ":5096";
            }
            else
            {
                settings.registrarServer = "127.0.0.1:5096";
                settings.proxyAddress = "127.0.0.1:5096";
            }
            Logger.i("Proxy " + settings.registrarServer);
            SessionManager sessionManager = new SessionManager(App.Companion.getAppContext());
            SipRegisterToken sipRegisterToken = sessionManager.getSipRegisterToken();
            // Without a register token the method returns false before the engine field is
            // touched.
            if(sipRegisterToken == null ) {
                Logger.w("SPS: Unexpected error init SoftPhone :: sipRegisterToken is null.");
                return false;
            }
            // The register id is URL-encoded as US-ASCII; the checked UnsupportedEncodingException
            // goes to the first catch, which returns false.
            settings.login= URLEncoder.encode(sipRegisterToken.getSipRegisterId(), "US-ASCII");
            settings.loginSuffix = "@sip.example";
            settings.password = "";
            settings.SIPTLS = false;
            settings.SRTP = false;
            settings.listCodecs = "OPUS,G722,PCMA,PCMU";
            settings.video = true;
            settings.manageBluetooth = false;
            // Device id and push token are passed so the engine can register this device for push.
            settings.deviceId = UUIDHelper.getUniqueIdentifier();
            settings.appId = "YOUR_APP_ID";
            PreferencesManagerImpl preferencesManager = new PreferencesManagerImpl(App.Companion.getAppContext());
            settings.pnToken = preferencesManager.getPnToken();
            settings.unregisterOnlyAtSignOut = true;
            settings.expireInterval = 660;

            instance.init(appName, appVersion, App.Companion.getAppContext(), settings);
            Softphone.SoftphoneUserSettings userSettings = instance.getUserSettings();
            userSettings.toneCallEndBeepEnable = true;
            userSettings.toneExtraToneEnable = true;
            userSettings.toneCallWaitingBeepEnable = true;
            userSettings.audioFilterMode = Softphone.SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY;
            instance.setUserSettings(userSettings);
            // Stored before registering, because the callback's registered and error cases read
            // softphone and would find it null otherwise.
            softphone = instance;
            instance.startRegister(false);
            Logger.i("SPS: Softphone Settings initialized");
            return true;
        } catch (UnsupportedEncodingException e)
        {
            Logger.w("SPS: Unexpected error init softphone.", e);
            return false;
        }
        catch (RuntimeException e) {
            softphone = null;
            Logger.w("SPS: Unexpected error init softphone.", e);
            return false;
        } catch (Throwable th) {
            softphone = null;
            Logger.w("SPS: Unexpected error init softphone.", th);
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Synchronized so two callers cannot run the engine setup at the same time. It returns false
     * for the smart mobile flavor. A NullPointerException escaping setup is logged and reported as
     * false.
     */
    private static synchronized boolean startPhone() {
        if (FlavorHelper.INSTANCE.isSmartMobileApp())
            return false;

        appVersion = DeviceProperties.getApplicationVersion(App.Companion.getAppContext());

        boolean initSoftphoneResult = false;
        try {
            initSoftphoneResult = initSoftPhoneBySwyx();
        } catch (NullPointerException exc) {
            Logger.d("initSoftPhone NullPointerException: " + exc.getMessage());
        }

        return initSoftphoneResult;
    }

    /**
     * Queues a one-time stack init on the executor, and only when Softphone.getInitedFirst reports
     * it has not been done; failures are only logged.
     */
    public static void initStack() {
        if (FlavorHelper.INSTANCE.isSmartMobileApp())
            return;

        if (!Softphone.getInitedFirst()) {
            SOFTPHONE_EXECUTOR.execute(() -> {
                try {
                    logThread("Init Softphone stack!");
                    Softphone.init(false);
                    logThread("Softphone stack initialized!");
                } catch (Throwable th) {
                    Logger.w("Unexpected error during Softphone.init(false)", th);
                }
            });
        }
    }

    /**
     * Teardown that spares live calls: it only drops the non-secure and secure registrations and
     * destroys the engine when no call is active, and with active calls it does nothing. The
     * finally block nulls the field even if a drop or destroy throws, so the wrapper then sees no
     * engine.
     */
    public static void killSoftphone(boolean isGC) {
        SOFTPHONE_EXECUTOR.execute(() -> {
            lock.lock();
            try
            {
                Logger.d("killSoftphone()");
                if(softphone != null)
                {

                    int activeCallsCount = softphone.getActiveCallsCount();
                    Logger.d("Softphone active calls amount: " + activeCallsCount + ", isWaitingForInvite: " + isWaitingForInvite);
                    if(activeCallsCount < 1)
                    {
                        Logger.i("Drop registration");
                        AppearOfflineManager.INSTANCE.setCallsAvailableOnThisDevice(false);
                        try
                        {

                            softphone.dropRegistration(false);
                            softphone.dropRegistration(true);
                            Softphone.destroy(isGC);

                        } catch (IllegalStateException ex) {
                            Logger.e("Softphone was in an invalid state for cleanup: " + ex.getMessage());
                        } catch (Exception ex) {
                            Logger.e("Error stopping ringtone", ex);
                        } finally {
                            softphone = null;
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Same teardown without the active-call check. It has no catch, so an exception from a drop or
     * destroy leaves the task early after the lock is released.
     */
    public static void killSoftphoneForce(boolean isGC) {
        SOFTPHONE_EXECUTOR.execute(() -> {
            lock.lock();
            try {
                Logger.d("killSoftphoneForce()");
                if (softphone != null) {
                    Logger.i("Drop registration");
                    softphone.dropRegistration(false);
                    softphone.dropRegistration(true);
                    Softphone.destroy(isGC);
                    softphone = null;
                }
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Reads the field under the lock, so it waits for any running init or teardown that holds it.
     */
    public static boolean isSoftphoneInitialized() {
        lock.lock();
        try {
            return softphone != null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Logs both secure and non-secure state, then answers only for the mode asked; false when
     * there is no engine.
     */
    public static boolean isRegistered(boolean isSecure) {
        Logger.d("Is softphone registered secure? " + (softphone != null && softphone.isRegistered(true)) + " / nonSecure ? " + (softphone != null && softphone.isRegistered(false)));
        if (softphone != null && softphone.isRegistered(isSecure)) {
            return true;
        }
        return false;
    }

    /**
     * Queued registration. It needs READ_PHONE_STATE and posts REGISTERED at once if already
     * registered. Otherwise each of at most two attempts runs the stack init, builds the engine if
     * it is missing (failure posts ERROR and stops), re-checks registration and then starts it. A
     * failed start nulls the engine so the second attempt rebuilds it. After two failed attempts
     * the loop ends without posting anything.
     */
    public static void startRegister(final boolean isSecure) {
        if (FlavorHelper.INSTANCE.isSmartMobileApp())
            return;

        SOFTPHONE_EXECUTOR.execute(() -> {
            lock.lock();
            try {
                if (!isPhonePermissionGranted()) {
                    Logger.e("Skipping startRegister() due to missing READ_PHONE_STATE permission");
                    return;
                }

                if (!isRegistered(isSecure)) {
                    // The registered check here can turn true because startPhone's Swyx setup
                    // already starts a non-secure registration itself.
                    for (int attempt = 0; attempt < 2; attempt++) {
                        Logger.i("Init Sofpthone stack!");
                        Softphone.init(false);

                        if (softphone == null) {
                            Logger.w("SPS: Softphone not Initilized.Create and start register");
                            boolean initialized = startPhone();
                            if (!initialized) {
                                Logger.w("SPS: Softphone not Initilized.");
                                EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_ERROR);
                                return;
                            }
                        }

                        if (isRegistered(isSecure)) {
                            Logger.w("SPS: Softphone Already registered!");
                            EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_REGISTERED);
                            return;
                        }

                        if (softphone == null) {
                            Logger.w("SPS: Softphone not Initilized.Create and start register");
                            return;
                        }

                        Logger.w("SPS: Softphone Start register");
                        // Loading is set here and cleared by the callback's registered event.
                        AppearOfflineManager.INSTANCE.setLoading(true);
                        boolean startRegisterResult = softphone.startRegister(isSecure);
                        if (!startRegisterResult) {
                            Logger.w("SPS: Softphone Start register failed");
                            softphone = null;
                            continue;
                        }

                        Logger.w("SPS: Softphone Start register successful");
                        Handler registerTimeoutHandler = new Handler(Looper.getMainLooper());
                        // The 15 s check on the main thread only logs when neither mode
                        // registered; it does not retry.
                        registerTimeoutHandler.postDelayed(() -> {
                            boolean isSecureRegistered = softphone != null && softphone.isRegistered(true);
                            boolean isNonSecureRegistered = softphone != null && softphone.isRegistered(false);

                            Logger.w("SPS: registration timeout check secure=" + isSecureRegistered + " nonSecure=" + isNonSecureRegistered);
                            if (!isSecureRegistered && !isNonSecureRegistered)
                                Logger.w("SPS: no PHONE_STATUS_REGISTERED after timeout");
                        }, 15000);
                        return;
                    }
                } else {
                    EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_REGISTERED);
                }
            } catch (SecurityException | NullPointerException e) {
                Logger.e("Register couldn't be started due to " + e.getMessage());
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Register reload
     */
    public static void refreshRegister(final boolean isSecure) {
        // Re-checks registration in the given mode and asks the engine to refresh it, on the
        // executor under the lock; with no engine it does nothing.
        if (FlavorHelper.INSTANCE.isSmartMobileApp())
            return;

        SOFTPHONE_EXECUTOR.execute(() -> {
            lock.lock();
            try {
                if (softphone != null) {
                    softphone.isRegisteredAndRefresh(isSecure);
                }
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Calls the engine's register again without the lock; running on the executor still orders it
     * after any lifecycle task queued earlier.
     */
    public static void forceSoftphoneRegister(boolean isSecure) {
        if (FlavorHelper.INSTANCE.isSmartMobileApp())
            return;

        SOFTPHONE_EXECUTOR.execute(() -> {
            if (softphone != null) {
                softphone.startRegister(isSecure);
            } else {
                Logger.w("forceSoftphoneRegister ignored because softphone is null");
            }
        });
    }

    /**
     * Counts all engine calls, while hasActiveCalls counts only active ones; both are false
     * without an engine.
     */
    public static boolean hasCalls() {
        return softphone != null && softphone.getCallsCount() > 0;
    }

    public static boolean hasActiveCalls() {
        return softphone != null && softphone.getActiveCallsCount() > 0;
    }

    /**
     * Full shutdown on the executor: logout, destroy and clear the field, then post UNREGISTERED.
     * Skipped entirely without READ_PHONE_STATE. The synchronized modifier only covers queueing
     * the task.
     */
    public static synchronized void stopPhone() {
        SOFTPHONE_EXECUTOR.execute(() -> {
            lock.lock();
            try {
                if (isPhonePermissionGranted()) {
                    softphoneLogout();
                    Logger.d("Destroy softphone");
                    Softphone.destroy(true);
                    softphone = null;
                    // The destroyed engine no longer reports the unregistration, so it is posted here.
                    EventBus.getDefault().post(SoftphoneConstants.PHONE_STATUS_UNREGISTERED);
                } else {
                    Logger.w("Skipping stopPhone() due to missing READ_PHONE_STATE permission");
                }
            } catch (SecurityException | NullPointerException e) {
                Logger.e("Phone couldn't be started due to " + e.getMessage());
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Stops all engine connections under the lock; reentrancy lets stopPhone's task call it while
     * already holding the lock.
     */
    private static void softphoneLogout() {
        lock.lock();
        try {
            Logger.d("SPS: softphoneLogout()");
            Logger.d("Stop all calls and unregister softphone");
            if (softphone != null) {
                Logger.d("Stop all softphone connections");
                softphone.stopAllConnection();
            } else {
                Logger.d("Can't stop all softphone connections, softphone is null");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores the request in tmpCall before placing it, so the dialing event can build the outgoing
     * call. True means the request reached the engine, not that the call connected; false when
     * there is no engine.
     */
    public static boolean makeCall(CallLocal call) {
        Logger.in("SPS: makeCall() secure required ? " + call.doSecureCall);

        if (softphone == null) {
            Logger.w("Softphone not ready cannot make a call");
            return false;
        }

        tmpCall = call;
        Logger.w("Softphone::Placecall::isHidden::" + call.isHidden + "::preferredCallerId::" + call.preferredCallerId);
        softphone.callPlace(call.dialedNumber, call.doSecureCall, call.isHidden, call.preferredCallerId);
        return true;
    }

    /**
     * Lease for the post-call tone audio: false without an engine, otherwise the engine's answer.
     */
    public static boolean acquirePostCallToneAudioLease() {
        if (softphone == null) {
            return false;
        }

        return softphone.acquirePostCallToneAudioLease();
    }

    public static void releasePostCallToneAudioLease() {
        if (softphone != null) {
            softphone.releasePostCallToneAudioLease();
        }
    }

    public static boolean hasPostCallToneAudioLease() {
        return softphone != null && softphone.hasPostCallToneAudioLease();
    }

    /**
     * The call-control methods from here down to endCallWithNoAnswer use softphone directly, so
     * they need an existing engine. They parse the id as a decimal int, so a non-numeric id throws
     * NumberFormatException.
     */
    public static void answerCall(String callId) {
        Logger.d("SPS: answerCall()");
        softphone.callAnswer(Integer.parseInt(callId));
    }

    public static void holdCall(String callId) {
        Logger.d("Telecom sp holdCall");
        softphone.callHold(Integer.parseInt(callId));
    }

    public static void unholdCall(String callId) {
        Logger.d("sp unholdCall");
        softphone.callUnhold(Integer.parseInt(callId));
    }

    /**
     * The first argument is the call id, parsed like the others; the tone string goes to the
     * engine as is.
     */
    public static void sendDTMF(String dtmfCaller, String dtmfTone) {
        Logger.d("SOFTPHONE dtmf " + dtmfCaller + "dtmf");
        softphone.callSendDTMF(Integer.parseInt(dtmfCaller), dtmfTone, true);
    }

    public static void redirectCall(String callToRedirectId, String number) {
        softphone.callRedirect(Integer.parseInt(callToRedirectId), number);
    }

    /**
     * Both arguments are engine call ids: the call to transfer and the call it is joined to.
     */
    public static void transferCall(String callIdToTransfer, String destinationCallId) {
        softphone.callTransfer(Integer.parseInt(callIdToTransfer), Integer.parseInt(destinationCallId));
    }

    public static void disconnect(String callId) {
        Logger.d("Disconnect " + callId);
        softphone.callDrop(Integer.parseInt(callId));
    }

    public static void endCallWithNoAnswer(String callId) {
        Logger.d("End call with no answer " + callId);
        softphone.endCallWithNoAnswer(Integer.parseInt(callId));
    }

    /**
     * Mute and unmute need both the engine's own instance flag and the field; otherwise they only
     * log.
     */
    public static void mute() {
        if (Softphone.hasInstance() && softphone != null) {
            softphone.setSoftphoneMute(true);
        } else {
            Logger.w("Softphone has no instance. This is unexpected");
        }
    }

    public static void unMute() {
        if (Softphone.hasInstance() && softphone != null) {
            softphone.setSoftphoneMute(false);
        } else {
            Logger.w("Softphone has no instance. This is unexpected");
        }

    }

    /**
     * Reports false when there is no engine instead of failing.
     */
    public static boolean isMuted() {

        if (Softphone.hasInstance() && softphone != null) {
            return softphone.getSoftphoneMute();
        }
        return false;
    }

    public static void stopRinger() {
        if (Softphone.hasInstance() && softphone != null)
            softphone.ringerMute();
    }

    /**
     * Toggles the loudspeaker, then the new state is read and posted 50 ms later through
     * generateHardwareEvent.
     */
    public static void switchLoudspeaker() {
        if (Softphone.hasInstance() && softphone != null) {
            softphone.switchLoudspeaker();
            generateHardwareEvent(SoftphoneHardwareEvent.TYPE_LOUD_SPEAKER_ENABLED);
        } else {
            Logger.w("Softphone has no instance. This is unexpected");
        }
    }

    public static boolean isSpeakerEnabled() {
        if (Softphone.hasInstance() && softphone != null) {
            return softphone.getSpeakerEnabled();
        } else {
            Logger.w("Softphone has no instance. This is unexpected");
            return false;
        }
    }

    /**
     * Quality level, whether the report came from RTCP, and the direction mask are read from the
     * engine for one call and bundled into CallStatistics.
     */
    private static CallStatistics formatCallStatistics(int currentCallId) {
        int quality = softphone.getCallQualityReport(currentCallId);
        boolean isRTCP = softphone.isCallQualityReportByRTCP(currentCallId);
        int mask = softphone.getCallQualityReportDirection(currentCallId);
        Logger.d("CallStatistics softphone quality" + quality + " isRTCP " + isRTCP + " directionMask " + mask);
        return new CallStatistics(quality, isRTCP, mask);
    }

    /**
     * Posted on EventBus instead of the generic error when registration fails with SIP 403.
     */
    public enum SoftphoneCustomError {
        DeviceLimitReached
    }

    /**
     * Only E2EE events with a non-null action list get a new empty list, so no call actions are
     * offered then. In every other case the event's own list is returned unchanged, which may be
     * null. Example: actions [1, 2] in E2EE mode give []; the same actions outside E2EE stay [1,
     * 2].
     */
    private static List<Integer> purgeActionsList(Softphone.SoftphoneEvent sEvent) {
        List<Integer> purged = new ArrayList<Integer>(0);
        if (sEvent.isInE2EEMode && sEvent.actionsAvailable != null) {
            for (int action : sEvent.actionsAvailable) {
                // In E2EE mode no action is kept
            }

            Logger.d("Before " + sEvent.actionsAvailable + " After " + purged + "");
            return purged;
        }
        return sEvent.actionsAvailable;
    }

    /**
     * READ_PHONE_STATE gates startRegister and stopPhone.
     */
    private static boolean isPhonePermissionGranted() {
        return ContextCompat.checkSelfPermission(App.Companion.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts after 50 ms on the main thread, and only if an engine still exists then; only the
     * loudspeaker code produces an event, carrying the current speaker state.
     */
    private static void generateHardwareEvent(final int eventHarwareCode) {
        Handler handler = new Handler(App.Companion.getAppContext().getMainLooper());
        handler.postDelayed(() -> {
            if (Softphone.hasInstance() && softphone != null) {
                if (eventHarwareCode == SoftphoneHardwareEvent.TYPE_LOUD_SPEAKER_ENABLED) {
                    EventBus.getDefault().post(new SoftphoneHardwareEvent(SoftphoneHardwareEvent.TYPE_LOUD_SPEAKER_ENABLED, isSpeakerEnabled()));
                }
            }
        }, 50);
    }

    /**
     * Instance entry point to the same queued shutdown as stopPhone.
     */
    public void destroy() {
        stopPhone();
    }

}
