/*
 * Holds the Compose and LiveData state of an in-call screen and forwards button actions to
 * PhoneControls, the grid managers and CallActionData. The focused and other call are set through
 * the public update methods. showSingleCall and showTwoCalls then fill the heads-up slots and
 * refresh panel flags via updateCallPanelStates. One java.util.Timer is shared by the call and
 * participant paths and ticks timerText once a second on the UI thread. Other flows cover a
 * failed-outgoing-call overlay with tones and redial, a quality banner kept up for a minimum time,
 * audio devices, device transfer, and queue prefixes on display names.
 */
package com.ixlalio.umc.grid.compose.viewmodel.calls

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galvevik.vera.R
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.base.Callback
import com.galvevik.vera.grid.base.PushCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.model.alerter.AlerterCallMeta
import com.galvevik.vera.grid.model.alerter.AlerterCallState
import com.galvevik.vera.grid.model.alerter.AlerterDevice
import com.ixlalio.umc.audio.AudioManagerProvider
import com.ixlalio.umc.audio.CallControlDevice
import com.ixlalio.umc.audio.MediaPlayerTemporaryUnavailableTonePlayer
import com.ixlalio.umc.audio.TemporaryUnavailableTonePlayer
import com.ixlalio.umc.calls.CallLocal
import com.ixlalio.umc.calls.CallMaker
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.calls.models.Call
import com.ixlalio.umc.calls.models.SwyxFeatureCodes
import com.ixlalio.umc.grid.compose.data.TemporaryUnavailableCallUiState
import com.ixlalio.umc.grid.compose.data.outgoingCallFailureUiConfig
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umc.grid.compose.ui.components.AlerterDeviceDisplayType
import com.ixlalio.umc.grid.compose.ui.components.AlerterDeviceUIItem
import com.ixlalio.umc.grid.compose.ui.components.toTransferDevice
import com.ixlalio.umc.grid.compose.utils.DialogScope
import com.ixlalio.umc.helper.DataResolver
import com.ixlalio.umc.helper.DateFormatter
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.CallQualityUI
import com.ixlalio.umc.utils.ErrorManager
import com.ixlalio.umc.utils.LinkingUtils
import com.ixlalio.umc.utils.NavigateTo
import com.ixlalio.umc.utils.Ui
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umc.utils.ui.views.AlertDialogUtils
import com.ixlalio.umca.App

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Minimum time in milliseconds a poor-quality banner stays visible once shown; onQualityChanged
 * uses it.
 */
private const val MIN_BANNER_DURATION = 5000L

class CallControlViewModel : ViewModel() {

    /**
     * Layout mode of the screen. Within this class only SINGLE_CALL is assigned, and TWO_CALLS
     * changes the incoming-ringing checks and disables the network switch button.
     */
    enum class CallType {
        SINGLE_CALL,
        TWO_CALLS,
        CALLING,
        THREE_WAY,
        CONFERENCE
    }

    val tag = "CallControlViewModel"

    /**
     * The call that actions target. Each action reads it at the moment it runs, and actions that
     * need a call do nothing or log a warning when it is null.
     */
    private val _focusedCall: MutableState<Call?> = mutableStateOf(null)
    val focusedCall: State<Call?> = _focusedCall

    /**
     * Second call in a two-call situation. Hang-up, swap, merge and the hold-or-end-and-accept
     * actions consult it.
     */
    private val _otherCall: MutableState<Call?> = mutableStateOf(null)
    val otherCall: State<Call?> = _otherCall

    /**
     * Calls shown in the first and second heads-up slots. The show methods set them and the remove
     * methods clear them.
     */
    private val _firstHeadUpCall = mutableStateOf<Call?>(null)
    val firstHeadUpCall: State<Call?> = _firstHeadUpCall

    private val _secondHeadUpCall = mutableStateOf<Call?>(null)
    val secondHeadUpCall: State<Call?> = _secondHeadUpCall

    /**
     * Participants of a CallLocal passed to updateCallParticipants. Setting the first one can
     * restart the shared duration timer for three-way or conference states.
     */
    private val _firstCallParticipant = mutableStateOf<Call.CallParticipant?>(null)
    val firstCallParticipant: State<Call.CallParticipant?> = _firstCallParticipant

    private val _secondCallParticipant = mutableStateOf<Call.CallParticipant?>(null)
    val secondCallParticipant: State<Call.CallParticipant?> = _secondCallParticipant

    private val phoneControls: PhoneControls = PhoneControls.getInstance()
    /**
     * Built on first access from any tone method or from onCleared.
     */
    private val temporaryUnavailableTonePlayer: TemporaryUnavailableTonePlayer by lazy {
        MediaPlayerTemporaryUnavailableTonePlayer(App.appContext)
    }

    var callType: CallType by mutableStateOf(CallType.SINGLE_CALL)

    var timerText: String by mutableStateOf("")

    var showCallControl: Boolean by mutableStateOf(true)

    /**
     * Starts from the current mute state and is updated with postValue, so writers need not be on
     * the main thread.
     */
    var isMuteButtonPressed: MutableLiveData<Boolean> = MutableLiveData(PhoneControls.getInstance().isMuted())

    var isOnHoldButtonPressed by mutableStateOf(false)

    var isCallActionsButtonPressed by mutableStateOf(false)

    var showAudioDeviceChooser by mutableStateOf(false)

    /**
     * Label, icon and pressed state are taken from the audio routing at construction and later
     * refreshed by updateSpeakerButtonState.
     */
    var audioButtonLabel by mutableStateOf(getAudioLabel())

    var audioButtonIcon by mutableStateOf(getAudioIcon())

    var isAudioButtonPressed by mutableStateOf(AudioManagerProvider.isAudioSelected())

    var isAudioButtonEnabled by mutableStateOf(false)

    var showDialpad by mutableStateOf(false)

    /**
     * Accumulates every digit typed through addNumberOnClick.
     */
    val dtmfValues: MutableLiveData<String> = MutableLiveData("")

    var enableNetworkSwitchButton by mutableStateOf(false)

    var isKeyboardVisible by mutableStateOf(false)

    var isFirstCallActive by mutableStateOf(false)

    var isSecondCallActive by mutableStateOf(false)

    /**
     * Single timer shared by the focused-call and participant duration paths; null means no timer
     * is running.
     */
    private var focusedCallDurationTimer: Timer? = null

    private val tickInterval: Long = 1000

    val availableDeviceListOverride: List<AlerterDevice> = mutableListOf()

    /**
     * hideBannerJob delays resetting the quality banner. bannerShownAt holds the time of the last
     * poor-quality value, or null if none has been shown yet.
     */
    private var hideBannerJob: Job? = null
    private var bannerShownAt: Long? = null

    internal val _callQualityUI = MutableLiveData(CallQualityUI.GOOD)
    val callQualityUI: LiveData<CallQualityUI> = _callQualityUI

    private val _temporaryUnavailableCall = mutableStateOf<TemporaryUnavailableCallUiState?>(null)
    val temporaryUnavailableCall: State<TemporaryUnavailableCallUiState?> = _temporaryUnavailableCall

    /**
     * True while the temporary-unavailable overlay state is set.
     */
    val isTemporaryUnavailableCallVisible: Boolean
        get() = _temporaryUnavailableCall.value != null

    fun showTemporaryUnavailableCall(
        callId: String,
        sipCode: Int,
        displayedName: String,
        displayedNumber: String,
        dialedNumber: String
    ) {
        // Returns without any change when outgoingCallFailureUiConfig has no entry for the SIP
        // code.
        val config = outgoingCallFailureUiConfig(sipCode) ?: return
        // A blank name falls back to the number. For example, displayedName " " with
        // displayedNumber "123" shows "123". A blank dialed number falls back the same way.
        val normalizedDisplayName = displayedName.ifBlank { displayedNumber }
        val normalizedDialedNumber = dialedNumber.ifBlank { displayedNumber }

        _temporaryUnavailableCall.value = TemporaryUnavailableCallUiState(
            callId,
            sipCode,
            normalizedDisplayName,
            displayedNumber,
            normalizedDialedNumber,
            App.appContext.getString(config.messageResource)
        )
        // Hides every call control and panel behind the overlay before the tone starts.
        showDialpad = false
        showAudioDeviceChooser = false
        isCallActionsButtonPressed = false
        showCallControl = false
        isAudioButtonEnabled = false
        isOnHoldButtonPressed = false
        enableNetworkSwitchButton = false
        callType = CallType.SINGLE_CALL
        temporaryUnavailableTonePlayer.play(config.singleCallToneResource)
    }

    /**
     * Plays the dual-call tone from the same SIP code config without touching overlay state;
     * unknown codes do nothing.
     */
    fun playDualCallTemporaryUnavailableTone(sipCode: Int) {
        val config = outgoingCallFailureUiConfig(sipCode) ?: return
        temporaryUnavailableTonePlayer.play(config.dualCallToneResource)
    }

    /**
     * Stops the tone, hides the overlay and clears the pending CallActionData action.
     */
    fun dismissTemporaryUnavailableCall() {
        temporaryUnavailableTonePlayer.stop()
        _temporaryUnavailableCall.value = null
        CallActionData.removeAction()
    }

    /**
     * Runs the same three steps as dismissTemporaryUnavailableCall.
     */
    fun cancelTemporaryUnavailableCall() {
        temporaryUnavailableTonePlayer.stop()
        _temporaryUnavailableCall.value = null
        CallActionData.removeAction()
    }

    /**
     * Does nothing when no overlay is shown. Otherwise it dials the stored dialed number, or the
     * displayed number when that is blank.
     */
    fun redialTemporaryUnavailableCall() {
        val failure = _temporaryUnavailableCall.value ?: return
        val destination = failure.dialedNumber.ifBlank { failure.displayedNumber }

        // Tears down the overlay, panels, both calls and both heads-up slots, so the new outgoing
        // call starts from an empty screen.
        temporaryUnavailableTonePlayer.stop(false)
        _temporaryUnavailableCall.value = null
        CallActionData.removeAction()
        showDialpad = false
        showAudioDeviceChooser = false
        isCallActionsButtonPressed = false
        showCallControl = true
        isAudioButtonEnabled = false
        isOnHoldButtonPressed = false
        enableNetworkSwitchButton = false
        callType = CallType.SINGLE_CALL
        updateFocusedCall(null)
        updateOtherCall(null)
        removeFirstHeadUp()
        removeSecondHeadUp()

        // releaseAudioLease sits in finally, so it runs even if makeCall throws; the exception
        // still propagates to the caller.
        try {
            CallMaker.getInstance().makeCall(
                CallLocal.createOutgoingCall(destination, 511, null, false, false, null)
            )
        } finally {
            temporaryUnavailableTonePlayer.releaseAudioLease()
        }
    }

    fun stopTemporaryUnavailableTone() {
        temporaryUnavailableTonePlayer.stop()
    }

    override fun onCleared() {
        // Releases the tone player and the duration timer before the ViewModel goes away.
        temporaryUnavailableTonePlayer.release()
        stopTimer(focusedCallDurationTimer)
        focusedCallDurationTimer = null
        super.onCleared()
    }

    /**
     * Any value other than GOOD and UNKNOWN is shown at once, restarts the minimum-display clock
     * and cancels a pending hide. GOOD or UNKNOWN resets the banner to GOOD, but no sooner than
     * MIN_BANNER_DURATION after the last poor value, so UNKNOWN is displayed as GOOD.
     */
    fun onQualityChanged(newQuality: CallQualityUI) {
        if (newQuality != CallQualityUI.GOOD && newQuality != CallQualityUI.UNKNOWN) {
            bannerShownAt = System.currentTimeMillis()
            hideBannerJob?.cancel()
            _callQualityUI.value = newQuality
        } else {
            val shownAt = bannerShownAt
            if (shownAt != null) {
                // Remaining display time. If the banner was shown at t=10000 and it is now
                // t=12000, 10000+5000-12000 = 3000 ms remain before GOOD is posted. At t=16000 the
                // result is -1000, so GOOD is set at once.
                val minimumBannerTime = shownAt + MIN_BANNER_DURATION - System.currentTimeMillis()
                hideBannerJob?.cancel()
                if (minimumBannerTime > 0) {
                    // Because the job runs in viewModelScope, the delayed reset is cancelled when
                    // the ViewModel is cleared. It is also cancelled when any new quality value
                    // arrives.
                    hideBannerJob = viewModelScope.launch {
                        delay(minimumBannerTime)
                        _callQualityUI.value = CallQualityUI.GOOD
                    }
                } else {
                    _callQualityUI.value = CallQualityUI.GOOD
                }
            } else {
                // bannerShownAt is never reset once assigned, so this branch only runs before the
                // first poor value.
                _callQualityUI.value = CallQualityUI.GOOD
            }
        }
    }

    /**
     * Writes null and then the new call, so Compose observers see a change even when the same Call
     * object is set again. The other update methods below use the same two-step write.
     */
    fun updateFocusedCall(call: Call?) {
        _focusedCall.value = null
        _focusedCall.value = call
    }

    fun updateOtherCall(call: Call?) {
        _otherCall.value = null
        _otherCall.value = call
    }

    private fun updateFirstHeadUpCall(call: Call?) {
        _firstHeadUpCall.value = null
        _firstHeadUpCall.value = call
    }

    private fun updateSecondHeadUpCall(call: Call?) {
        _secondHeadUpCall.value = null
        _secondHeadUpCall.value = call
    }

    /**
     * After publishing the participant, restarts the shared timer if the participant is in a
     * three-way or conference state.
     */
    private fun updateFirstCallParticipant(callParticipant: Call.CallParticipant?) {
        _firstCallParticipant.value = null
        _firstCallParticipant.value = callParticipant
        updateActiveCallParticipantTimer(firstCallParticipant.value)
    }

    private fun updateSecondCallParticipant(callParticipant: Call.CallParticipant?) {
        _secondCallParticipant.value = null
        _secondCallParticipant.value = callParticipant
    }

    /**
     * A null call is ignored, and the previous participants stay in place.
     */
    fun updateCallParticipants(call: CallLocal?) {
        call?.let {
            updateFirstCallParticipant(it.firstCallParticipant)
            updateSecondCallParticipant(it.secondCallCallParticipant)
        }
    }

    /**
     * Switching to GSM requires a mobile subscription; switching away does not.
     */
    fun switchDevice(toGSM: Boolean) {
        if (toGSM && !LinkingUtils.hasMobileSubscription()) {
            Log.i(tag, "switchDevice -> skipped, GSM switch unavailable")
            return
        }

        val callback = object : Callback {
            override fun onSuccess() {
                Log.i(tag, "switchDevice -> onSuccess")
            }

            override fun onError() {
                Log.i(tag, "switchDevice -> onError")
                Log.i("Alert", "switchDevice -> onError")
                PhoneControls.getInstance().finishGSMSwitching()
            }
        }

        val grid = GridProvider.INSTANCE.obtain(App.appContext)

        var channelId = ""
        // Takes the channel UUID from the first meta of every entry, so the last entry visited
        // wins. With no calls, channelId stays empty and nothing is sent.
        for ((_, value) in grid.alerterManager.callList) {
            channelId = (value.metas[0] as AlerterCallMeta).channelUuid
        }
        if (!channelId.isEmpty()) {
            // Only the GSM direction marks switching as started in PhoneControls, but an error in
            // either direction calls finishGSMSwitching.
            if (toGSM) {
                PhoneControls.getInstance().startSwitchingToGSM(channelId)
            }
            grid.callManager.switchCallToDevice(toGSM, channelId, callback)
        }
    }

    /**
     * Keeps devices that map to a display type and drops MOBILE when a local device is linked. It
     * then keeps the first device per AlerterDevice.type and orders desktop app, mobile, desk
     * phone. For example, two desk phones of the same type collapse to the first in the list, and
     * the stable sort keeps list order among ties.
     */
    fun mapAvailableDevicesList(): List<AlerterDeviceUIItem> {
        val isLocalDeviceExist = LinkingUtils.isAnyDeviceLinked()
        return availableDeviceListOverride
            .mapNotNull { alerterDevice ->
                alerterDevice.toTransferDevice()?.let { displayType ->
                    AlerterDeviceUIItem(displayType, alerterDevice)
                }
            }
            .filterNot {
                it.alerterDeviceDisplayType == AlerterDeviceDisplayType.MOBILE && isLocalDeviceExist
            }
            .distinctBy { it.alerterDevice.type } // Distinct by AlerterDevice.type
            .sortedBy {
                when (it.alerterDeviceDisplayType) {
                    AlerterDeviceDisplayType.DESKTOP_APP -> 0
                    AlerterDeviceDisplayType.MOBILE -> 1
                    AlerterDeviceDisplayType.DESK_PHONE -> 2
                }
            }
            .toMutableList()
    }

    /**
     * Toggles based on PhoneControls' own mute state rather than the button flag, so the button
     * follows the real state.
     */
    fun muteCall() {
        val mute = phoneControls.isMuted()
        if (mute) {
            phoneControls.unMute()
        } else {
            phoneControls.mute()
        }
        // Posts the new mute state, the inverse of the state read before toggling.
        isMuteButtonPressed.postValue(!mute)
    }

    /**
     * When the focused call is held on the alerter, sends an unhold command with its channel id
     * (an empty string if null) and leaves isOnHoldButtonPressed unchanged. Otherwise it holds or
     * unholds locally according to the button flag and then flips the flag.
     */
    fun holdCall() {
        val isHolding = focusedCall.value?.isCallHeldOnAlerter(focusedCall.value?.firstCallParticipant)
            ?: false
        focusedCall.value?.let {
            if (isHolding) {
                GridProvider.INSTANCE.obtain(App.appContext).alerterManager.unholdCommand(
                    it.channelId ?: "", null
                )
            } else {
                if (isOnHoldButtonPressed) {
                    phoneControls.unholdCall(it)
                } else {
                    phoneControls.holdCall(it)
                }
                isOnHoldButtonPressed = !isOnHoldButtonPressed
            }
        }
    }

    /**
     * Asks for confirmation before merging alerter calls. The confirm lambda reads focusedCall
     * when clicked, not when the dialog was posted, and cancel does nothing.
     */
    fun mergeParticipants() {
        if (focusedCall.value != null) {
            AlertDialogUtils.postDialogProperties(DialogScope.CALL,
                App.appContext.getString(R.string.callcontrol_combine_and_leave_title),
                App.appContext.getString(R.string.callcontrol_combine_and_leave_message),
                App.appContext.getString(R.string.dialog_transfer_confirm),
                {phoneControls.mergeAlerterCalls(focusedCall.value)},
                App.appContext.getString(R.string.cancel),
                {}
            )
        }
    }

    /**
     * Shows the same dialog as mergeParticipants, but confirming transfers the focused call to the
     * other call. Both calls must be present when the dialog is posted.
     */
    fun mergeCalls() {
        if (focusedCall.value != null && otherCall.value != null) {
            AlertDialogUtils.postDialogProperties(DialogScope.CALL,
                App.appContext.getString(R.string.callcontrol_combine_and_leave_title),
                App.appContext.getString(R.string.callcontrol_combine_and_leave_message),
                App.appContext.getString(R.string.dialog_transfer_confirm),
                {phoneControls.transfer(focusedCall.value, otherCall.value)},
                App.appContext.getString(R.string.cancel),
                {}
            )
        }
    }

    /**
     * No-op without a focused call.
     */
    fun makeConference() {
        val call = focusedCall.value ?: return
        phoneControls.makeConference(call)
    }

    /**
     * Redirects the focused call with the device transfer feature code, sets its state to
     * CALL_STATE_DROPPED with 200 and hands it to PhoneControls as a CallLocal. It then closes the
     * in-call activity. The casts throw ClassCastException if the call is not a CallLocal or the
     * context is not an UmcaInCallActivity.
     */
    fun onDeviceTransferClicked(context: Context) {
        focusedCall.value?.let {
            SoftphoneWrapper.redirectCall(it.callId, SwyxFeatureCodes.DEVICE_TRANSFER.featureCode)
            it.setCallState(Call.CALL_STATE_DROPPED, 200)
            val callLocal = it as CallLocal
            PhoneControls.getInstance().handleCallLocal(it.callId, callLocal)
        }
        (context as UmcaInCallActivity).finishAndRemoveTask()
    }

    /**
     * Records a conference action for the focused call, opens the main activity on the contacts
     * fragment and closes the in-call activity.
     */
    fun onConferenceClicked(context: Context) {
        setCallAction(CallActionData.CallTransferMode.CONFERENCE)
        val bundle = Bundle().apply {
            putString("target_fragment", "contacts")
        }
        NavigateTo.mainActivity(context, bundle)
        isCallActionsButtonPressed = false
        (context as UmcaInCallActivity).finishAndRemoveTask()
    }

    /**
     * With both calls present, this shows the merge confirmation instead. Otherwise it records a
     * direct-transfer action and opens contacts, as onConferenceClicked does.
     */
    fun onDirectTransferClicked(context: Context) {
        if (focusedCall.value != null && otherCall.value != null) {
            mergeCalls()
        } else {
            setCallAction(CallActionData.CallTransferMode.DIRECT)
            val bundle = Bundle().apply {
                putString("target_fragment", "contacts")
            }
            NavigateTo.mainActivity(context, bundle)
            isCallActionsButtonPressed = false
            (context as UmcaInCallActivity).finishAndRemoveTask()
        }
    }

    /**
     * Puts the focused call on hold before leaving the in-call screen to pick a consulted call.
     */
    fun onAddCallClicked(context: Context) {
        setCallAction(CallActionData.CallTransferMode.CONSULTED)
        PhoneControls.getInstance().holdCall(focusedCall.value)
        val bundle = Bundle().apply {
            putString("target_fragment", "contacts")
        }
        NavigateTo.mainActivity(context, bundle)
        isCallActionsButtonPressed = false
        (context as UmcaInCallActivity).finishAndRemoveTask()
    }

    /**
     * Records nothing when there is no focused call or it has no call id.
     */
    private fun setCallAction(callAction: CallActionData.CallTransferMode) {
        focusedCall.value?.let { call ->
            call.getCallId()?.let {
                CallActionData.createAction(callAction, it)
            }
        }
    }

    /**
     * Answers only when the focused call is ringing and ignores other states. Exceptions are
     * logged and shown as a generic error popup.
     */
    fun onAcceptClicked() {
        if (phoneControls == null) {
            return Logger.w("PhoneControls is null. This should never happen.")
        }

        try {
            if (focusedCall.value == null) {
                return Logger.w("Call is null. This is unexpected.")
            }
            if (focusedCall.value!!.getCallState() == Call.CALL_STATE_RINGING) {
                phoneControls.answerCall(focusedCall.value)
            }
        } catch (ex: Exception) {
            Logger.e("Unexpected exception", ex)
            ErrorManager.showPopup(
                App.appContext,
                R.string.error_phonecontrol_genericError, ex.message, ErrorManager.ErrorLevel.ERROR
            )
        }
    }

    /**
     * Disconnects the focused call and, if the other call is held, unholds it. The pending call
     * action is cleared even when there is no focused call.
     */
    fun onHangUpCall() {

        if (phoneControls == null) {
            Logger.w("PhoneControls is null. This should never happen.")
        }
        if (focusedCall.value != null) {
            phoneControls.disconnect(focusedCall.value)

            if (otherCall.value != null && otherCall.value!!
                    .getCallState() == Call.CALL_STATE_HELD
            ) {
                phoneControls.unholdCall(otherCall.value)
            }
        }

        CallActionData.removeAction()
    }

    /**
     * Ends the focused call through endAlerterCall instead of disconnect, and also clears the
     * pending call action.
     */
    fun onHangUpParticipantCall() {

        if (phoneControls == null) {
            Logger.w("PhoneControls is null. This should never happen.")
        }
        if (focusedCall.value != null) {
            phoneControls.endAlerterCall(focusedCall.value)
        }

        CallActionData.removeAction()
    }

    /**
     * Holds the other call first, then answers the ringing focused call.
     */
    fun onHoldAndAcceptClicked() {
        if (phoneControls == null) {
            return Logger.w("PhoneControls is null. This should never happen.")
        }
        try {
            if (focusedCall.value == null) {
                return Logger.w("Call is null. This is unexpected.")
            }
            if (focusedCall.value!!.getCallState() == Call.CALL_STATE_RINGING) {
                if (otherCall.value != null) {
                    phoneControls.holdCall(otherCall.value)
                }
                phoneControls.answerCall(focusedCall.value)
            }
        } catch (ex: Exception) {
            Logger.e("Unexpected exception", ex)
            ErrorManager.showPopup(
                App.appContext,
                R.string.error_phonecontrol_genericError, ex.message, ErrorManager.ErrorLevel.ERROR
            )
        }
    }

    /**
     * Disconnects the other call before answering the ringing focused call.
     */
    fun onEndAndAcceptClicked() {
        if (phoneControls == null) {
            return Logger.w("PhoneControls is null. This should never happen.")
        }

        try {
            if (focusedCall.value == null) {
                return Logger.w("Call is null. This is unexpected.")
            }
            if (focusedCall.value!!.getCallState() == Call.CALL_STATE_RINGING) {
                if (otherCall.value != null) {
                    phoneControls.disconnect(otherCall.value)
                }
                phoneControls.answerCall(focusedCall.value)
            }
        } catch (ex: Exception) {
            Logger.e("Unexpected exception", ex)
            ErrorManager.showPopup(
                App.appContext,
                R.string.error_phonecontrol_genericError, ex.message, ErrorManager.ErrorLevel.ERROR
            )
        }
    }

    /**
     * Acts only when the other call is held. If the focused call exists and is not held, this just
     * unholds the other call and returns. If the focused call is missing or already held, the two
     * slots are swapped through switchFocusedCall.
     */
    fun onSwapCallsClicked() {
        if (phoneControls == null) {
            return Logger.w("PhoneControls is null. this should never happen.")
        }
        try {
            if (otherCall.value != null) {
                if (otherCall.value!!.getCallState() == Call.CALL_STATE_HELD) {
                    if (focusedCall.value != null) {
                        if (focusedCall.value!!.getCallState() != Call.CALL_STATE_HELD) {
                            phoneControls.unholdCall(otherCall.value)
                            return
                        }
                    }

                    switchFocusedCall()
                    Logger.d("HeadsUp GONE")
                }
            }
        } catch (ex: Exception) {
            Logger.e("Unexpected exception", ex)
            ErrorManager.showPopup(
                App.appContext,
                R.string.error_phonecontrol_genericError, ex.message, ErrorManager.ErrorLevel.ERROR
            )
        }
    }

    /**
     * Passes the focused call and null to toggleAlerterCalls; errors are shown as a popup.
     */
    fun onSwapParticipantsClicked() {
        if (phoneControls == null) {
            return Logger.w("PhoneControls is null. this should never happen.")
        }
        try {
            PhoneControls.getInstance().toggleAlerterCalls(focusedCall.value, null)
        } catch (ex: Exception) {
            Logger.e("Unexpected exception", ex)
            ErrorManager.showPopup(
                App.appContext,
                R.string.error_phonecontrol_genericError, ex.message, ErrorManager.ErrorLevel.ERROR
            )
        }
    }

    /**
     * Holds the current focused call, swaps focusedCall and otherCall, then redraws the two-call
     * layout.
     */
    private fun switchFocusedCall() {
        phoneControls.holdCall(focusedCall.value)
        val tempFirst = focusedCall.value
        val tempOther = otherCall.value
        updateFocusedCall(tempOther)
        updateOtherCall(tempFirst)

        showTwoCalls()
    }

    fun hideKeypad() {
        isKeyboardVisible = false
    }

    /**
     * Sends nothing for null or empty input or when there is no focused call.
     */
    private fun sendDTMFTones(ctx: CharSequence?) {
        if (ctx == null) {
            return
        }
        val dtmfString = ctx.toString()
        if (dtmfString.length == 0) {
            return
        }
        if (phoneControls == null) {
            return Logger.w("PhoneControls is null. This should never happen.")
        }
        // Send DTMF tone
        if (focusedCall.value != null) {
            phoneControls.sendDTMF(focusedCall.value, dtmfString)
        }
    }

    /**
     * With a focused call, clears both heads-up slots and refreshes panel flags and the duration
     * timer.
     */
    fun showSingleCall() {
        // exit only first call if second is null or second not ringing.
        if (focusedCall.value == null) {
            return
        }

        removeSecondHeadUp()
        removeFirstHeadUp()
        updateCallPanelStates()
    }

    /**
     * An accepted focused call (established or held) puts both calls into heads-up slots. A
     * ringing focused call shows only the other call, in the first slot.
     */
    fun showTwoCalls() {
        // if is missing any calls --> exit
        if (focusedCall.value == null || otherCall.value == null) {
            return
        }

        if (isCallAccepted(focusedCall.value)) { // active call
            showTwoEstablishedCallLayout()
        } else { // ringing call
            showOneEstablishedSecondRingingCallLayout()
        }

        updateCallPanelStates()
    }

    /**
     * When the call is not established, stops and drops the shared timer. When it is established,
     * a timer is started only if none exists, so a running timer is kept even if it was started
     * for another call or participant.
     */
    private fun updateActiveCallTimer(call: Call?, callParticipant: Call.CallParticipant?) {
        if (call == null || callParticipant == null) return

        if (call.getCallState() != Call.CALL_STATE_ESTABLISHED) {
            focusedCallDurationTimer?.let {
                stopTimer(it)
                focusedCallDurationTimer = null
            }

            return
        }

        // Each tick, posted to the UI thread, writes the participant's formatted duration as long
        // as the call is still established.
        if (call.getCallState() == Call.CALL_STATE_ESTABLISHED && focusedCallDurationTimer == null) {
            focusedCallDurationTimer = Timer()
            startTimer(focusedCallDurationTimer, {
                if (call.getCallState() == Call.CALL_STATE_ESTABLISHED) {
                    timerText = DateFormatter.getCallDuration(callParticipant.getDuration())
                }
            })
        }
    }

    /**
     * For a three-way or conference participant, replaces any running timer with a new one
     * reporting this participant's duration. Other states leave the timer alone.
     */
    private fun updateActiveCallParticipantTimer(callParticipant: Call.CallParticipant?) {
        if (callParticipant != null && (callParticipant.alerterCallState == AlerterCallState.THREE_WAY || callParticipant.alerterCallState == AlerterCallState.CONFERENCE)) {
            focusedCallDurationTimer?.let {
                stopTimer(it)
                focusedCallDurationTimer = null
            }

            focusedCallDurationTimer = Timer()
            startTimer(focusedCallDurationTimer, {
                if (callParticipant.alerterCallState == AlerterCallState.THREE_WAY || callParticipant.alerterCallState == AlerterCallState.CONFERENCE) {
                    timerText = DateFormatter.getCallDuration(callParticipant.getDuration())
                }
            })
        }
    }

    /**
     * Dialing gives the dialing text. Held calls, and established calls held on the alerter, give
     * on hold. Ringing calls give incoming or ringing depending on direction. Any other state,
     * including a null call, gives an empty string.
     */
    fun getCallStatusText(call: Call?): String {
        val callState = call?.getCallState()
        var status = ""
        when (callState) {
            Call.CALL_STATE_DIALING -> {
                status = App.appContext.getString(R.string.callcontrol_text_dialing)
            }

            Call.CALL_STATE_ESTABLISHED -> {
                if (call!!.isCallHeldOnAlerter(call.firstCallParticipant)) {
                    status = App.appContext.getString(R.string.label_on_hold)
                }
            }

            Call.CALL_STATE_HELD -> {
                status = App.appContext.getString(R.string.label_on_hold)
            }

            Call.CALL_STATE_RINGING -> {
                if (call!!.isIncoming) {
                    status = App.appContext.getString(R.string.incoming_call)
                } else {
                    status = App.appContext.getString(R.string.callcontrol_text_ringing)
                }
            }

            else -> {}
        }
        return status
    }

    fun isCallAccepted(call: Call?): Boolean {
        if (call == null) {
            return false
        }

        return call.getCallState() == Call.CALL_STATE_ESTABLISHED
                || call.getCallState() == Call.CALL_STATE_HELD
    }

    /**
     * True only outside TWO_CALLS mode when the focused call is an incoming ringing call.
     * isSecondIncomingCallRinging runs the same check inside TWO_CALLS mode.
     */
    fun isIncomingCallRinging(): Boolean {
        return callType != CallType.TWO_CALLS
                && focusedCall.value?.let { call ->
                    call.isIncoming && call.getCallState() == Call.CALL_STATE_RINGING
        } ?: run { false }
    }

    fun isSecondIncomingCallRinging(): Boolean {
        return callType == CallType.TWO_CALLS
                && focusedCall.value?.let { call ->
            call.isIncoming && call.getCallState() == Call.CALL_STATE_RINGING
        } ?: run { false }
    }

    /**
     * Controls are shown unless the top call is incoming and not yet accepted; an incoming ringing
     * call hides them until it is established or held. With a top call present, this also syncs
     * the hold flag and the timer, and enables network switching only in SINGLE_CALL mode.
     */
    private fun updateCallPanelStates() {
        val topCall = focusedCall.value
        showCallControl = topCall == null || !topCall.isIncoming || isCallAccepted(topCall)

        isMuteButtonPressed.postValue(PhoneControls.getInstance().isMuted())
        topCall?.let { nonNullTopCall ->
            isOnHoldButtonPressed = nonNullTopCall.isCallHeld(nonNullTopCall.firstCallParticipant)

            updateActiveCallTimer(nonNullTopCall, nonNullTopCall.firstCallParticipant)

            enableNetworkSwitchButton =
                callType == CallType.SINGLE_CALL
        }
    }

    private fun showTwoEstablishedCallLayout() {
        showFirstHeadUp(focusedCall.value, true)
        showSecondHeadUp(otherCall.value, false)
    }

    /**
     * Refreshes the panel first, then clears the second slot and shows the other call in the first
     * slot as inactive.
     */
    private fun showOneEstablishedSecondRingingCallLayout() {
        updateCallPanelStates()
        removeSecondHeadUp()
        showFirstHeadUp(otherCall.value, isActive = false)
    }

    /**
     * A null call leaves the slot and the active flag unchanged.
     */
    private fun showFirstHeadUp(call: Call?, isActive: Boolean) {
        if (call == null) {
            return
        }

        updateFirstHeadUpCall(call)
        isFirstCallActive = isActive

        updateActiveCallTimer(firstHeadUpCall.value, firstHeadUpCall.value?.firstCallParticipant)
    }

    private fun removeFirstHeadUp() {
        isFirstCallActive = false
        updateFirstHeadUpCall(null)
    }

    private fun showSecondHeadUp(call: Call?, isActive: Boolean) {
        if (call == null) {
            return
        }

        updateSecondHeadUpCall(call)
        updateActiveCallTimer(secondHeadUpCall.value, secondHeadUpCall.value?.firstCallParticipant)

        isSecondCallActive = isActive
    }

    private fun removeSecondHeadUp() {
        isSecondCallActive = false
        updateSecondHeadUpCall(null)
    }

    /**
     * Always lists handset and speaker, and adds a Bluetooth entry when an SCO device is
     * connected. Bluetooth counts as selected when a headset is connected and Bluetooth is on.
     * Otherwise the speaker is selected when audio is selected, and the handset when it is not.
     */
    fun getAudioButtonDevices(): ArrayList<CallControlDevice> {
        val devices = arrayListOf<CallControlDevice>()
        val hasBluetoothHeadsetConnected = AudioManagerProvider.hasBluetoothHeadsetConnected()
        val isBluetoothSelected = hasBluetoothHeadsetConnected &&
                AudioManagerProvider.isBluetoothOn()
        val isHandsetSelected = !isBluetoothSelected && !AudioManagerProvider.isAudioSelected()
        devices.add(
            CallControlDevice(
                App.appContext.getString(R.string.phone_number_mobile),
                1,
                isHandsetSelected
            )
        )

        val isSpeakerSelected = !isBluetoothSelected && AudioManagerProvider.isAudioSelected()
        devices.add(
            CallControlDevice(
                App.appContext.getString(R.string.explanation_icon_speaker),
                2,
                isSpeakerSelected
            )
        )

        // 7 = Bluetooth SCO audio device type
        if (AudioManagerProvider.hasTypeConnected(7)) {
            devices.add(
                CallControlDevice(
                    AudioManagerProvider.getBluetoothDeviceName(App.appContext),
                    3,
                    isBluetoothSelected
                )
            )
        }
        return devices
    }

    /**
     * Label and icon always refresh, while the pressed and enabled state update only with a
     * focused call. The button is enabled for ringing or held calls, and for established calls
     * that are not GSM.
     */
    fun updateSpeakerButtonState() {
        audioButtonLabel = getAudioLabel()
        audioButtonIcon = getAudioIcon()

        focusedCall.value?.let { call ->
            isAudioButtonPressed = AudioManagerProvider.isAudioSelected()
            isAudioButtonEnabled =
                (!call.isGSMCall() && call.getCallState() == Call.CALL_STATE_ESTABLISHED)
                        || call.getCallState() == Call.CALL_STATE_RINGING
                        || call.getCallState() == Call.CALL_STATE_HELD
        } ?: run {
            return
        }
    }

    /**
     * Shows the Bluetooth icon only when a headset is connected and Bluetooth is on.
     */
    private fun getAudioIcon(): Int =
        if (AudioManagerProvider.hasBluetoothHeadsetConnected() &&
            AudioManagerProvider.isBluetoothOn()
        ) {
            R.drawable.ic_bluetooth
        } else R.drawable.icon_speaker

    /**
     * Switches to the audio label whenever a headset is connected, even if Bluetooth is off.
     */
    private fun getAudioLabel(): String =
        if (AudioManagerProvider.hasBluetoothHeadsetConnected()) {
            App.appContext.getString(R.string.explanation_icon_audio)
        } else App.appContext.getString(R.string.explanation_icon_speaker)

    /**
     * Schedules the task with no initial delay and then every tickInterval ms. The TimerTask runs
     * on the timer's own thread, so the update is handed to the UI thread.
     */
    private fun startTimer(timer: Timer?, update: Runnable) {
        if (timer == null) return
        timer.schedule(object : TimerTask() {
            override fun run() {
                Ui.runOnUiThread(App.appContext, update)
            }
        }, 0, tickInterval)
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so callers null the field and create a
     * new Timer to restart.
     */
    private fun stopTimer(timer: Timer?) {
        if (timer == null) return
        timer.cancel()
        timer.purge()
    }

    /**
     * Appends to the shown DTMF string but sends only the newly typed digits.
     */
    fun addNumberOnClick(number: String) {
        dtmfValues.value += number
        sendDTMFTones(number)
    }

    /**
     * Only CALLING and HELD map to labels; every other state, or null, gives an empty string.
     */
    fun decodeAlerterStatus(state: AlerterCallState?): String {
        var title = ""
        state?.let { nonNullState ->
            when (nonNullState) {
                AlerterCallState.CALLING -> {
                    title = App.appContext.getString(R.string.status_message_ringing)
                }
                AlerterCallState.HELD -> {
                    title = App.appContext.getString(R.string.label_on_hold)
                }
                else -> {}
            }
        }
        return title
    }

    /**
     * Picks unhold or hold from the button flag, and the flag flips only on success. On error a
     * toast is posted to the main looper so it runs on the UI thread.
     */
    fun toggleHoldGSMCall(ctx: Context) {
        val resultCallback = object : PushCallback {
            override fun onSuccess() {
                isOnHoldButtonPressed = !isOnHoldButtonPressed
            }

            override fun onError(error: GridError) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx, ctx.getString(R.string.held_on_device), Toast.LENGTH_SHORT).show()
                }
            }
        }

        focusedCall.value?.let { call ->
            if (isOnHoldButtonPressed) {
                phoneControls.unholdAlerterCall(call, resultCallback)
            } else {
                phoneControls.holdAlerterCall(call, resultCallback)
            }
        }
    }

    /**
     * A device of type "fixed" goes through switchDevice(true), the GSM path with its subscription
     * check. Any other device is switched directly by the grid call manager.
     */
    fun transferToDevice(device: AlerterDevice) {
        if (device.getType() == "fixed") {
            switchDevice(true)
            return
        }
        GridProvider.INSTANCE.obtain(App.appContext).callManager.switchCallToDevice(
            device,
            object : Callback {
                override fun onSuccess() {
                    Log.i(tag, "switch call to device: ${device.getType()}-> onSuccess")
                }

                override fun onError() {
                    Log.i(tag, "switch call to device -> onError")
                    PhoneControls.getInstance().finishGSMSwitching()
                }
            })
    }

    /**
     * Queue or group label prefix per call id, kept so it can be added back to display names
     * later. Only clearQueuePrefixes removes entries.
     */
    private val queuePrefixByCallId = mutableMapOf<String, String>()

    /**
     * Stores nothing when the call, its id, its first participant or a usable label is missing, or
     * when the label has no bracketed queue or group prefix.
     */
    fun rememberQueuePrefix(call: Call?) {
        val callId = call?.getCallId() ?: return
        val participant = call.firstCallParticipant ?: return
        val rawLabel = participant.displayedLabel
            ?.takeIf(::isValidCallDisplayValue)
            ?: return

        extractQueueOrGroupPrefix(rawLabel)?.let { prefix ->
            queuePrefixByCallId[callId] = prefix
        }
    }

    /**
     * Adds the remembered prefix unless the name is unusable, already starts with that prefix or
     * already has its own queue or group prefix. For example, prefix "[Support Queue]" and name
     * "Front desk" give "[Support Queue] Front desk".
     */
    fun getDisplayNameWithQueuePrefix(call: Call?): String {
        if (call == null) {
            return ""
        }

        val displayName = DataResolver.getDisplayName(call.firstCallParticipant)
        val queuePrefix = queuePrefixByCallId[call.getCallId()]

        if (queuePrefix == null) {
            return displayName
        }

        return if (
            !isValidCallDisplayValue(displayName) ||
            displayName.startsWith(queuePrefix) ||
            extractQueueOrGroupPrefix(displayName) != null
        ) {
            displayName
        } else {
            "$queuePrefix $displayName"
        }
    }

    fun clearQueuePrefixes() {
        queuePrefixByCallId.clear()
    }

    /**
     * After trimming, matches a leading bracketed segment that contains "queue" or "group" in any
     * case. For example, "[Support Queue] 42" yields "[Support Queue]", while "[Support] 42"
     * yields null.
     */
    private fun extractQueueOrGroupPrefix(label: String): String? {
        return Regex(
            pattern = "^\\[[^\\]]*(queue|group)[^\\]]*]",
            option = RegexOption.IGNORE_CASE
        ).find(label.trim())
            ?.value
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Rejects null, blank and the literal text "null".
     */
    private fun isValidCallDisplayValue(value: String?): Boolean {
        return !value.isNullOrBlank() && value != "null"
    }
}
