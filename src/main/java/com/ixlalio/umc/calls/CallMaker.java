package com.ixlalio.umc.calls;

import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.softphone.amsip.SoftphoneConstants;
import com.galvevik.vera.swyx.SwyxUserProfileManager;
import com.ixlalio.umc.calls.models.Call;
import com.ixlalio.umc.calls.receivers.ConnectivityReceiver;
import com.ixlalio.umc.calls.receivers.NativeGSMStateObserver;
import com.ixlalio.umc.helper.FlavorHelper;
import com.ixlalio.umc.telecom.TelecomUtil;
import com.ixlalio.umc.utils.ErrorManager;
import com.ixlalio.umc.utils.LinkingUtils;
import com.ixlalio.umc.utils.common.Logger;
import com.ixlalio.umc.utils.common.managers.Permission;
import com.ixlalio.umca.App;

import java.io.InvalidClassException;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class that deals with all calls ( internal and native ) and also reads the networkState
 */
public class CallMaker {

    /**
     * Created eagerly; it only receives softphone state events once getInstance has registered it
     * on the EventBus.
     */
    private static CallMaker instance = new CallMaker();

    private String enterpriseVMNumber = null;


    private boolean isSoftphoneSecureAllowed = false;

    private boolean isSoftphoneAllowed = true;

    private boolean isGSMAllowed = false;

    private CallLocal callToStart = null;

    private final boolean isVoipV2Supported = true;

    private boolean hasDialPrefix = false;


    private CallMaker() {

    }

    /**
     * Registers on every call that finds the instance unregistered, so an instance swapped in by
     * setInstance is registered on the next call. Being synchronized keeps two threads from both
     * registering it, which EventBus rejects.
     */
    public static synchronized CallMaker getInstance() {
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Allowed only when the current stack contains an androidx.test frame. Any other caller gets
     * an InvalidClassException and the instance is left unchanged.
     */
    public static synchronized void setInstance(CallMaker callMaker) throws InvalidClassException {
        String stackTraceString = Arrays.toString(Thread.currentThread().getStackTrace());
        if (!stackTraceString.contains("androidx.test.")) {
            throw new InvalidClassException("CallMaker.setInstance is only intended for unit testing!");
        }

        instance = callMaker;
    }


    private ConnectivityReceiver.DataNetworkState getDataNetworkState() {
        return ConnectivityReceiver.getDataNetworkState();
    }


    /**
     * Delivered on the main thread. State 1 starts the pending call, state 2 drops it without a
     * message, and state 99 drops it with a warning popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Integer softphoneState) {

        //if softphone state changed to registered (1) and we have a call to start
        if (softphoneState == SoftphoneConstants.PHONE_STATUS_REGISTERED && callToStart != null) {

            //check if we are calling ourself number
            if (GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getCallManager().isCallingSelf(callToStart.dialedNumber) ||
                SwyxUserProfileManager.Companion.isMyself(callToStart.dialedNumber) ) {

                ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_error_calling_yourself, "", ErrorManager.ErrorLevel.INFO);
                return;
            }

            // Runs the call that makeSoftphoneCall parked while the softphone was not yet
            // registered.
            SoftphoneWrapper.makeCall(callToStart); //make the call asap softphone is registered
            callToStart = null;
        }

        if (softphoneState == SoftphoneConstants.PHONE_STATUS_UNREGISTERED) {

            callToStart = null;
        }

        //softphone error
        if (softphoneState == SoftphoneConstants.PHONE_STATUS_ERROR && callToStart != null) {

            // The pending call is cleared before the popup, so a later registration cannot start
            // it.
            callToStart = null;

            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_softphoneError, "", ErrorManager.ErrorLevel.WARNING);
        }

    }

    /**
     * Start the register process when data is available.
     *
     * @param doSecure if true, a secure registration is initiated.
     * @param forceRestartRegister in case we need to restart registration
     */
    public void receiveNotificationIncomingCall(boolean doSecure, boolean forceRestartRegister) {
        // The waiting flag is set on every path, including when the softphone is already
        // registered.
        SoftphoneWrapper.setWaitingForInvite(true);

        if (SoftphoneWrapper.isRegistered(doSecure)) {
            Logger.d("CallMaker softphone already registered");

            // An existing registration is only refreshed when forced; otherwise nothing more is
            // done.
            if (forceRestartRegister) {
                Logger.d("Refresh register");
                SoftphoneWrapper.refreshRegister(doSecure);
            }
        } else {
            SoftphoneWrapper.startRegister(doSecure);

            // The telecom service is connected only when a new registration is started.
            if (TelecomUtil.INSTANCE.isTelecomEnabledByUser()) {
                ((App) App.Companion.getAppContext()).getCallRepository().
                        maybeConnectService(App.Companion.getAppContext());
            }

        }
    }


    public boolean canMakeSoftphoneCall() {
        if (!isSoftphoneAllowed) return false;

        // isVoipV2Supported is always true, so with telecom enabled an ongoing GSM call does not
        // block a softphone call. Either branch still needs mobile data or Wi-Fi.
        if (isVoipV2Supported && TelecomUtil.INSTANCE.isTelecomEnabledByUser()) {
            return getDataNetworkState().isDataNetwork || getDataNetworkState().isWifi;
        } else {
            //in case a GSM call is ongoing we shouldn't allow opening the softphone as well
            if (NativeGSMStateObserver.Companion.hasCallOngoing()) {
                return false;
            } else {
                return (getDataNetworkState().isDataNetwork || getDataNetworkState().isWifi);
            }
        }

    }

    /**
     * Only cellular coverage is checked here; isGSMAllowed is used only by
     * canMakeSoftphoneCallAndGsmCall.
     */
    public boolean canMakeGSMCall() {
        return getDataNetworkState().isCellular;
    }

    public boolean canMakeSoftphoneCallAndGsmCall() {
        return (getDataNetworkState().isDataNetwork || getDataNetworkState().isWifi) && isSoftphoneAllowed && getDataNetworkState().isCellular && isGSMAllowed;
    }

    public boolean canSecureCall() {

        if (NativeGSMStateObserver.Companion.hasCallOngoing()) return false;
        // Secure calls need isDataNetwork; isWifi alone is not enough.
        return (isSoftphoneSecureAllowed && getDataNetworkState().isDataNetwork);
    }



    /**
     * When dialLocal is true the call is dropped without any message.
     */
    private void makeSoftphoneCall(final CallLocal call, boolean dialLocal) {
        if (!dialLocal) {
            makeSoftphoneCall(call);
        }
    }

    public void makeSoftphoneCall(CallLocal call) {

        if (GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getCallManager().isCallingSelf(call.dialedNumber)
                || SwyxUserProfileManager.Companion.isMyself(call.dialedNumber)) {
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_error_calling_yourself, "", ErrorManager.ErrorLevel.INFO);
            return;
        }

        Logger.i("Initiate Sofpthone Call.  " + call);

        //Check if we are connected
        if (SoftphoneWrapper.isRegistered(call.doSecureCall)) {

            //Make the call
            SoftphoneWrapper.makeCall(call);
        } else {
            //we are not registered. start register and keep the call to be executed asap we are registered
            this.callToStart = call;
            SoftphoneWrapper.startRegister(call.doSecureCall);
        }
    }

    /**
     * When dialLocal is true the call is dropped without any message.
     */
    private void makeNativeCall(final CallLocal call, boolean dialLocal) {

        if (!dialLocal) {
            makeNativeCall(call);
        }

    }


    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no phone permission is
     * needed. NEW_TASK is required because the activity is started from the application context.
     * If no dialer resolves, nothing happens.
     */
    public void openNativeDialer(final String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(App.Companion.getAppContext().getPackageManager()) != null) {
            App.Companion.getAppContext().startActivity(intent);
        }
    }

    /**
     * Starts a native call through the telecom service, if the phone permission is granted.
     *
     * @param call the call to start
     */
    public void makeNativeCall(final CallLocal call) {

        // Only the grid call manager is asked here; unlike makeSoftphoneCall,
        // SwyxUserProfileManager is not consulted.
        if (GridProvider.INSTANCE.obtain(App.Companion.getAppContext()).getCallManager().isCallingSelf(call.dialedNumber)) {
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.text_error_calling_yourself, "", ErrorManager.ErrorLevel.INFO);
            return;
        }

        Logger.i("Initiate native Call  " + call);

        if (Permission.checkPhonePermission(App.Companion.getAppContext())) {
            try {

                //actual native call
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + call.dialedNumber));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Limits ACTION_CALL to the system telecom package. If that package cannot resolve
                // it, no call starts and no message is shown.
                intent.setPackage("com.android.server.telecom");
                if (intent.resolveActivity(App.Companion.getAppContext().getPackageManager()) != null) {
                    App.Companion.getAppContext().startActivity(intent);
                }


            } catch (Exception e) {

                // A failed start is only logged; the user sees no popup.
                Logger.e("Cannot start native call ", e);

            }
        } else {

            // The smart mobile flavor shows no popup when the phone permission is missing.
            if (!FlavorHelper.INSTANCE.isSmartMobileApp())
                ErrorManager.showPopup(App.Companion.getAppContext(), R.string.permission_phone_missing, "", ErrorManager.ErrorLevel.WARNING);

        }
    }

    /**
     * Handle the SoftPhone call & native call for emergency number.
     */
    private void handleEmergencyCall(CallLocal call) {
        // Cellular is tried before data. Wi-Fi alone does not count here and ends in the generic
        // error.
        if (getDataNetworkState().isCellular) {
            Logger.w("Start Native Call for Emergency number " + call.dialedNumber);
            makeNativeCall(call);
            return;
        }

        if (getDataNetworkState().isDataNetwork) {
            Logger.w("Start SoftPhone Call for Emergency number " + call.dialedNumber);
            makeSoftphoneCall(call);
            return;
        }

        Logger.d("Call Emergency number failed!");
        ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
    }


    private void makeVoicemailSoftPhoneCall(CallLocal call) {
        // Rewrites the caller's call object in place. For example, voicemail number 8000 and
        // dialed 123 give "8000;lra=123". Without an enterprise voicemail number, dialedNumber
        // becomes null.
        call.dialedNumber = enterpriseVMNumber != null ? enterpriseVMNumber + ";lra=" + call.dialedNumber : null;
        if (call.dialedNumber == null) {
            Logger.w("Enterprise VM is not available. cannot make a voicemail call");
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_dialog_500, "No enterprise Voicemail", ErrorManager.ErrorLevel.WARNING);
        } else {
            makeSoftphoneCall(call);
        }
    }


    /**
     * Sends Softphone call or native call based on the forced launch mode and the connection type preference.
     * Finally, this should be the main way to initiate a call.
     *
     * @param call the call to start
     */
    public void makeCall(final CallLocal call) {

        //check if the phone number is valid
        if (call == null || TextUtils.isEmpty(call.dialedNumber)) {
            Logger.w("dialedNumber is null. Cannot proceed");
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_dialog_500, "Invalid number", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        //check if the maximum number of calls is not yet reached
        if (!PhoneControls.getInstance().canMakeAnOutgoingCall()) {
            Logger.w("Exceeded number of allowed calls");
            String errorMessage = App.Companion.getAppContext().getString(R.string.error_phonecontrol_maxNumberOfCallsExceeded);
            ErrorManager.showPopup(App.Companion.getAppContext(), R.string.error_dialog_500, errorMessage, ErrorManager.ErrorLevel.WARNING);
            return;
        }

        //connect the telecom service if it is enabled
        if (TelecomUtil.INSTANCE.isTelecomEnabledByUser()) {
            ((App) App.Companion.getAppContext()).getCallRepository().
                    maybeConnectService(App.Companion.getAppContext());
        }


        //clear non-numeric characters (like spaces) before dialing
        call.dialedNumber = PhoneNumberUtils.stripSeparators(call.dialedNumber);


        //Start the outgoing call
        if (PhoneControls.getInstance() == null) {
            Logger.e("PhoneControls is null. This is unexpected.");
            return;
        }

        // 302 forces softphone and 301 forces GSM, ignoring the connection type preference.
        if (call.getForcedLaunchBy() == Call.TYPE_CALL_SOFTPHONE) {
            //Force a SofPhone call
            tryToMakeSoftphoneModeCall(call);

        } else if (call.getForcedLaunchBy() == Call.TYPE_CALL_GSM) {
            //Force a GSM call
            tryToMakeGSMModeCall(call);

        } else {
            String connectionType = LinkingUtils.INSTANCE.getConnectionType();
            // Any other value, including null, chooses the softphone. "gsm-first" does not fall
            // back to the softphone when GSM fails here.
            if ("gsm-only".equals(connectionType) || "gsm-first".equals(connectionType)) {
                //user prefers GSM calls, try to launch a native call
                tryToMakeGSMModeCall(call);

            } else {
                //user prefers soft phone call, so we try to make the Soft phone call
                tryToMakeSoftphoneModeCall(call);
            }
        }
    }

    /**
     * This performs a GSM call. Also see {@link #makeNativeCall(CallLocal)}
     *
     * @param call the call to start
     * @return true if the native call was started
     */
    private boolean tryToMakeGSMModeCall(CallLocal call) {

        // Without cellular coverage the user gets a popup naming the number. The return value is
        // not used by makeCall.
        if (canMakeGSMCall()) {

            if (call.dialedNumber != null) {
                makeNativeCall(call, false);
                return true;
            }
            return false;
        } else {
            Logger.i("No GSM network to perform dialed number ");
            String errorMessage = App.Companion.getAppContext().getString(R.string.error_call_preference_capability, call.dialedNumber);
            ErrorManager.showPopup(App.Companion.getAppContext(), errorMessage, "", ErrorManager.ErrorLevel.WARNING);
            return false;
        }

    }

    private boolean tryToMakeSoftphoneModeCall(CallLocal call) {
        //nothing is done if no softphone call can be made
        if (canMakeSoftphoneCall()) {
            // hasDialPrefix is never set in this class, so dialLocal is false and the call goes
            // through.
            makeSoftphoneCall(call, hasDialPrefix);
        }

        // Returns true even when no call was made, and no message is shown in that case.
        return true;
    }


}
