/*
 * The activity inflates a layout holding two Compose views: InCallScreen, and an overlay that
 * shows call-scoped confirmation dialogs. The activity owns one CallControlViewModel and hands it
 * to InCallScreen. Each EventBus event updates that view model: call lists are reduced to a
 * focused call and an optional other call, outgoing failures become an overlay or a tone, and
 * statistics become a quality level. Dialog requests from AlertDialogController are kept in
 * Compose state, and only while the activity is resumed. EventBus delivery runs from onStart to
 * onStop, so the sticky CallState is delivered again on every start.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.galvevik.vera.R
import com.galvevik.vera.databinding.ActivityInCallColigoBinding
import com.ixlalio.umc.audio.AudioManagerProvider
import com.ixlalio.umc.calls.CallLocal
import com.ixlalio.umc.calls.CallState
import com.ixlalio.umc.calls.CallStatisticsEvent
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.calls.models.Call
import com.ixlalio.umc.calls.toCallQualityEnum
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.screens.call.InCallScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.AlertDialogController
import com.ixlalio.umc.grid.compose.utils.DialogScope
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallControlViewModel
import com.ixlalio.umc.notification.NotificationsIncomingCallAndroid10Service
import com.ixlalio.umc.telecom.TelecomUtil
import com.ixlalio.umca.App

import kotlinx.coroutines.launch

import network.NetworkStatusTracker

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The in-call screen. It follows the calls PhoneControls reports (the sticky CallState), runs
 * what the notifications ask through the "callAction" extra (answerCall, declineCall, showCall
 * for the call in "callId"), and closes when no call is left.
 */
class UmcaInCallActivity : AppCompatActivity() {

    private val tag = "UmcaInCallActivity"

    /**
     * Scoped to the activity, so it survives configuration changes; InCallScreen gets this same
     * instance, and every EventBus handler below writes into it.
     */
    private val callControlViewModel: CallControlViewModel by viewModels()

    private lateinit var binding: ActivityInCallColigoBinding

    // Compose-compatible state for AlertDialogController (merge and transfer confirmations)
    private var alertDialogRequest by mutableStateOf<AlertDialogController.DialogRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInCallColigoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        lifecycleScope.launch {
            // Both collectors are cancelled when the activity drops below RESUMED and are started
            // again on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    // Only CALL-scope requests are taken here, and a new one replaces whatever
                    // dialog is currently shown.
                    AlertDialogController.dialog.collect { request ->
                        if (request.scope == DialogScope.CALL) alertDialogRequest = request
                    }
                }
                launch {
                    // Clears the dialog only when the cancelled id matches the one on screen; a
                    // cancel for any other request leaves it open.
                    AlertDialogController.cancel.collect { cancelledId ->
                        if (alertDialogRequest?.id == cancelledId) alertDialogRequest = null
                    }
                }
            }
        }

        // InCallScreen gets the repository only when the user has enabled Telecom; otherwise it
        // gets null.
        val callRepository = if (TelecomUtil.isTelecomEnabledByUser()) (application as App).callRepository else null
        binding.composeView.setContent {
            // Both Compose views look up the brand by the same fixed build name, so the call
            // screen and its dialogs share one theme.
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                InCallScreen(callControlViewModel, this, callRepository)
            }
        }
        binding.dialogOverlay.setContent {
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                // Reading alertDialogRequest here recomposes the overlay whenever the request is
                // set or cleared.
                if (alertDialogRequest != null) AlertDialogHost()
            }
        }

        CallState.initialize()
        // The audio devices the screen lists and switches are read through the provider.
        AudioManagerProvider.initialize()
        // The launching intent may already carry a notification action, such as an answer tapped
        // on the incoming-call notification.
        handleCallAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the newest one, whose action extra
        // handleCallAction then removes.
        setIntent(intent)
        handleCallAction(intent)
    }

    override fun onStart() {
        super.onStart()
        // Registering delivers the sticky CallState, so the screen starts from the latest calls.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * Answers or declines the call the notification was about; the extra is consumed so that a
     * recreated activity does not run it again.
     */
    private fun handleCallAction(intent: Intent?) {
        val action = intent?.getStringExtra(NotificationsIncomingCallAndroid10Service.CALL_ACTION) ?: return
        val callId = intent.getStringExtra("callId")
        Log.i(tag, "callAction=$action callId=$callId")
        // The extra is removed before the callId check, so an action that arrives without a callId
        // is consumed and dropped.
        intent.removeExtra(NotificationsIncomingCallAndroid10Service.CALL_ACTION)
        if (callId == null) return
        // Any other action value, such as showCall, has no branch here; it is only consumed, and
        // the call itself appears through CallState.
        when (action) {
            NotificationsIncomingCallAndroid10Service.ACTION_ANSWER_CALL -> PhoneControls.getInstance().answerCall(callId)
            NotificationsIncomingCallAndroid10Service.ACTION_DECLINE_CALL -> PhoneControls.getInstance().disconnect(callId)
        }
    }

    // -- EventBus hooks ---

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(callState: CallState) {
        // Without a call in the app, the calls on other devices (the desk phone) show.
        val calls = callState.calls.ifEmpty { callState.gsmCalls }
        Log.i(tag, "RCV $callState")
        // With no call left in either list, both slots are cleared before the screen closes.
        if (calls.isEmpty()) {
            callControlViewModel.updateFocusedCall(null)
            callControlViewModel.updateOtherCall(null)
            // A failed outgoing call keeps the screen for its overlay.
            if (!callControlViewModel.isTemporaryUnavailableCallVisible) finishAndRemoveTask()
            // Stops here so that the focus and type logic below never runs on an empty list.
            return
        }
        val focused: Call
        val other: Call?
        if (calls.size == 1) {
            focused = calls[0]
            other = null
        } else {
            // A ringing call takes the focus; otherwise the active one has it.
            val ringing = calls.firstOrNull { it.getCallState() == Call.CALL_STATE_RINGING && it.isIncoming }
            // For example, with calls [A active, B ringing incoming], B is focused and A is other;
            // with no incoming ringing call, CallsUtils.getActiveCallIndex picks the index
            // instead.
            focused = ringing ?: calls[CallsUtils.getActiveCallIndex(calls)]
            // Compares by reference; with three or more calls, only the first non-focused one
            // becomes other, and the rest are not passed on.
            other = calls.first { it !== focused }
        }
        // Order matters: a second call wins over the focused call's extended state, so a focused
        // CONFERENCE call with another call beside it gives TWO_CALLS.
        callControlViewModel.callType = when {
            other != null -> CallControlViewModel.CallType.TWO_CALLS
            focused.extendedState == Call.ExtendedState.CALLING -> CallControlViewModel.CallType.CALLING
            focused.extendedState == Call.ExtendedState.THREE_WAY -> CallControlViewModel.CallType.THREE_WAY
            focused.extendedState == Call.ExtendedState.CONFERENCE -> CallControlViewModel.CallType.CONFERENCE
            else -> CallControlViewModel.CallType.SINGLE_CALL
        }
        callControlViewModel.rememberQueuePrefix(focused)
        callControlViewModel.updateFocusedCall(focused)
        callControlViewModel.updateOtherCall(other)
        // Participants are set only for a CallLocal focused call; any other kind of call clears
        // them with null.
        callControlViewModel.updateCallParticipants(focused as? CallLocal)
        if (other == null) callControlViewModel.showSingleCall() else callControlViewModel.showTwoCalls()
        // Runs last, after the focused and other calls are both set.
        callControlViewModel.updateSpeakerButtonState()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(failure: PhoneControls.EventOutgoingCallFailed) {
        // Removing the sticky event makes each failure handled once; otherwise the next onStart
        // registration would deliver it again.
        EventBus.getDefault().removeStickyEvent(failure)
        // With a second call on screen, the failure only plays a tone; otherwise it opens the
        // overlay, with missing names and numbers passed as empty strings.
        if (callControlViewModel.otherCall.value != null) {
            callControlViewModel.playDualCallTemporaryUnavailableTone(failure.sipCode)
        } else {
            callControlViewModel.showTemporaryUnavailableCall(
                failure.callId,
                failure.sipCode,
                failure.displayedName ?: "",
                failure.displayedNumber ?: "",
                failure.dialedNumber ?: "",
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CallStatisticsEvent) {
        // Statistics for any call other than the focused one are ignored.
        if (event.callId != callControlViewModel.focusedCall.value?.callId) return
        // The current network status is folded into the quality level together with the
        // statistics.
        val isNetworkConnected = NetworkStatusTracker.getInstance(this).networkStatus.value
        callControlViewModel.onQualityChanged(event.statistics.toCallQualityEnum(isNetworkConnected))
    }

    // -- Compose overlay content ---

    @Composable
    private fun AlertDialogHost() {
        // Returns without drawing when the request has been cleared before this composition.
        val request = alertDialogRequest ?: return
        val props = request.properties
        // An empty title becomes no title, and a missing positive label falls back to OK. Both
        // buttons clear the request before running their callback, while a dismiss from outside
        // the dialog clears it without any callback.
        AppAlertDialog(
            title = props.title?.takeIf { it.isNotEmpty() },
            message = props.message ?: "",
            confirmText = props.positiveButtonText ?: getString(R.string.ok),
            onConfirm = {
                alertDialogRequest = null
                props.onPositiveCallback?.run()
            },
            dismissText = props.negativeButtonText,
            onDismiss = {
                alertDialogRequest = null
                props.onNegativeCallback?.run()
            },
            onDismissRequest = { alertDialogRequest = null },
        )
    }
}
