/*
 * Renders the in-call screen from CallControlViewModel state, such as the focused and other call,
 * the quality banner, the answer buttons or the call controls, the keypad, the route chooser and
 * the failure overlay. Most values arrive as Compose state or LiveData, and most buttons call
 * straight back into the view model, so the screen redraws as those values change. A lifecycle
 * observer restarts a grace timer on every resume, and the banner waits for it to finish. When a
 * TCallRepo is given, its call list is matched to the focused call by callId to feed the Telecom
 * route list. Otherwise the view model's own devices are listed.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.telecom.CallEndpointCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.galvevik.vera.R
import com.ixlalio.umc.audio.CallControlDevice
import com.ixlalio.umc.calls.models.Call
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallControlViewModel
import com.ixlalio.umc.telecom.TelecomUtil
import com.ixlalio.umc.telecom_stable.TCallRepo
import com.ixlalio.umc.telecom_stable.TelecomAudioDiagnostics
import com.ixlalio.umc.telecom_stable.model.TCallState
import com.ixlalio.umc.umca.screens.NumberItem
import com.ixlalio.umc.umca.screens.dialPadNumbers
import com.ixlalio.umc.utils.CallActionData.CallTransferMode
import com.ixlalio.umc.utils.CallQualityUI

import kotlin.math.roundToInt

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * How long the call quality banner waits after the screen comes back before it shows a report.
 */
private const val CALL_QUALITY_GRACE_MS = 3000L

/**
 * The in-call screen of [UmcaInCallActivity]: the focused call (name, number, status, duration),
 * the other call when there are two, the answer buttons of a ringing call, the call controls, the
 * keypad, the audio device chooser, the call actions, the call quality banner and the overlay of a
 * call that could not be connected. Dragging the screen far enough up or down closes it; the
 * calls go on.
 */
@Composable
fun InCallScreen(
    callControlViewModel: CallControlViewModel,
    activity: UmcaInCallActivity?,
    callRepository: TCallRepo?,
) {
    // focusedCall, otherCall and temporaryUnavailableCall are read as Compose state and the rest
    // as LiveData with starting values, so the first frame shows unmuted, GOOD quality and an
    // empty DTMF string until a value arrives.
    val focusedCall by callControlViewModel.focusedCall
    val otherCall by callControlViewModel.otherCall
    val temporaryUnavailableCall by callControlViewModel.temporaryUnavailableCall
    val isMuted by callControlViewModel.isMuteButtonPressed.observeAsState(false)
    val callQuality by callControlViewModel.callQualityUI.observeAsState(CallQualityUI.GOOD)
    val dtmfValues by callControlViewModel.dtmfValues.observeAsState("")
    val context = LocalContext.current

    // One scope serves both the grace timer and the drag handler; Compose cancels it when this
    // composable leaves the composition, which ends any pending timer too.
    val graceCoroutineScope = rememberCoroutineScope()
    val offsetY = remember { Animatable(0f) }
    // 160 dp turned into pixels for the current density, e.g. 480 px at a density of 3, and handed
    // to the drag handler as its threshold.
    val dismissThresholdPx = with(LocalDensity.current) { 160.dp.toPx() }

    // A quality report only shows once the screen has been back for the grace period.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The timer Job sits in a remembered holder rather than a local so the observer, created once
    // per lifecycle owner, always reaches the job it last started.
    val callQualityGraceJobDelegate = remember { mutableStateOf<Job?>(null) }
    var callQualityGraceOver by remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        // On each ON_RESUME the banner is hidden again and any running timer is cancelled before a
        // new one starts, so rapid resumes leave at most one timer; the banner is allowed
        // CALL_QUALITY_GRACE_MS after the latest resume, e.g. resumed at 0 ms, allowed at 3000 ms.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                callQualityGraceOver = false
                callQualityGraceJobDelegate.value?.cancel()
                callQualityGraceJobDelegate.value = graceCoroutineScope.launch {
                    delay(CALL_QUALITY_GRACE_MS)
                    callQualityGraceOver = true
                }
            }
        }
        // A newly added observer is brought up to the lifecycle's current state, so a screen that
        // is already resumed still receives ON_RESUME and starts the timer.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned result gets the owner, the observer and the job holder; it runs when
        // lifecycleOwner changes or the screen leaves the composition.
        CallQualityGraceDisposable(lifecycleOwner, observer, callQualityGraceJobDelegate)
    }

    // With Telecom on, the audio routes come from the Telecom call.
    val telecomCalls = callRepository?.let { repository ->
        DisposableEffect(repository) {
            // maybeConnectService runs once per repository instance when the effect starts; a
            // different repository restarts the effect, disposing the old one through
            // CallRepositoryDisposable.
            repository.maybeConnectService(context)
            CallRepositoryDisposable(repository)
        }
        // collectAsState subscribes to callDataFlow and recomposes on each new list; without a
        // repository the list is empty, so telecomCall stays null.
        repository.callDataFlow.collectAsState().value
    } ?: emptyList()
    // Links the Telecom call to the focused call by callId; with no match the Telecom chooser gets
    // null state, an inactive flag and an empty endpoint list.
    val telecomCall = telecomCalls.find { it.callId == focusedCall?.callId }

    // The whole Box moves by offsetY, which the drag handler animates; the pointer input is keyed
    // on Unit, so a recomposition does not restart the drag handling.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
            .offset { IntOffset(0, offsetY.value.roundToInt()) }
            .pointerInput(Unit, VerticalDismissDragHandler(graceCoroutineScope, offsetY, dismissThresholdPx, activity))
            .then(CallActionsClickable(true, null, null, callControlViewModel).modifier())
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The banner needs the grace period over and a quality other than GOOD or UNKNOWN;
            // e.g. a report arriving 1 s after resume stays hidden until 3 s, then shows with that
            // quality's message and bannerColor.
            if (callQualityGraceOver && callQuality != CallQualityUI.GOOD && callQuality != CallQualityUI.UNKNOWN) {
                Text(
                    text = stringResource(callQuality.message),
                    modifier = Modifier.fillMaxWidth().background(callQuality.bannerColor).padding(8.dp),
                    textAlign = TextAlign.Center,
                )
            }
            // The other call is listed above the focused one; its swap button is left out while
            // the second incoming call is still ringing.
            otherCall?.let { call ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(callControlViewModel.getDisplayNameWithQueuePrefix(call))
                        Text(callControlViewModel.getCallStatusText(call), style = MaterialTheme.typography.caption)
                    }
                    if (!callControlViewModel.isSecondIncomingCallRinging()) {
                        OutlinedButton(onClick = { callControlViewModel.onSwapCallsClicked() }) {
                            Text(stringResource(R.string.incall_swap_calls))
                        }
                    }
                }
            }
            // CallInfo appends its own width and padding after the KeypadHideClickable modifier
            // passed in, so the tap area covers the whole info block.
            focusedCall?.let { call ->
                CallInfo(call, callControlViewModel, Modifier.then(KeypadHideClickable(true, null, null, callControlViewModel).modifier()))
            }
            // The weighted spacer takes all remaining height, pushing keypad, chooser, actions and
            // buttons to the bottom of the column.
            Spacer(Modifier.weight(1f))

            if (callControlViewModel.isKeyboardVisible) {
                // The keypad shows only while isKeyboardVisible is set; each digit tap goes to
                // addNumberOnClick, and dtmfValues shows what was sent so far.
                Keypad(dtmfValues, callControlViewModel::addNumberOnClick)
            }
            if (callControlViewModel.showAudioDeviceChooser) {
                // The Telecom list is used only when a repository exists and the user has enabled
                // Telecom; in every other case the view model's devices are listed, even if a
                // repository was passed.
                if (callRepository != null && TelecomUtil.isTelecomEnabledByUser()) {
                    // Picking a route asks the repository to switch that call's endpoint and then
                    // closes the chooser; the check mark moves once callDataFlow reports the new
                    // currentEndpoint.
                    TelecomAudioDevices(
                        callId = focusedCall?.callId,
                        telecomCallState = telecomCall?.callState,
                        isCallActive = telecomCall?.callState == TCallState.ACTIVE,
                        availableEndpoints = telecomCall?.availableEndpoints ?: emptyList(),
                        currentEndpoint = telecomCall?.currentEndpoint,
                        onAudioRouteClick = { callId, endpoint ->
                            callRepository.switchCallEndpoint(callId, endpoint)
                            callControlViewModel.showAudioDeviceChooser = false
                        },
                    )
                } else {
                    callControlViewModel.getAudioButtonDevices().forEach { device ->
                        AudioDeviceItem(device, callControlViewModel)
                    }
                }
            }
            // Call actions need an Activity for their transfer handlers, so nothing is shown when
            // activity is null, even with the button pressed.
            if (callControlViewModel.isCallActionsButtonPressed && activity != null) {
                CallActions(activity, callControlViewModel)
            }

            when {
                // Only the first true branch renders: a ringing first call wins over a ringing
                // second call, and the controls with hang-up appear only when neither rings,
                // showCallControl is set and a call is focused; otherwise this area stays empty.
                callControlViewModel.isIncomingCallRinging() -> AnswerButtons(callControlViewModel, secondCall = false)
                callControlViewModel.isSecondIncomingCallRinging() -> AnswerButtons(callControlViewModel, secondCall = true)
                callControlViewModel.showCallControl && focusedCall != null -> {
                    CallControls(callControlViewModel, isMuted, twoCalls = otherCall != null)
                    Button(
                        onClick = { callControlViewModel.onHangUpCall() },
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFFC62828), contentColor = Color.White),
                        modifier = Modifier.padding(top = 16.dp),
                    ) {
                        Text(stringResource(R.string.incall_hang_up))
                    }
                }
            }
        }

        // Drawn after the Column inside the same Box, the overlay lies on top, and its opaque
        // background hides the screen under it while a failure is pending.
        temporaryUnavailableCall?.let { failure ->
            Column(
                modifier = Modifier.fillMaxSize().background(MaterialTheme.colors.background).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(failure.displayedName, fontSize = 24.sp)
                Text(failure.displayedNumber)
                Text(failure.message, modifier = Modifier.padding(vertical = 16.dp), textAlign = TextAlign.Center)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Cancel clears the failure and finishes the activity when no call is focused,
                    // judged by focusedCall as read at the last composition.
                    OutlinedButton(onClick = {
                        callControlViewModel.cancelTemporaryUnavailableCall()
                        if (focusedCall == null) activity?.finish()
                    }) {
                        Text(stringResource(R.string.cancel))
                    }
                    Button(onClick = { callControlViewModel.redialTemporaryUnavailableCall() }) {
                        Text(stringResource(R.string.incall_redial))
                    }
                }
            }
        }
    }
}

/**
 * Shows the name with its queue prefix, the first participant's number when it is non-empty, and
 * then one status line.
 */
@Composable
private fun CallInfo(call: Call, callControlViewModel: CallControlViewModel, modifier: Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(callControlViewModel.getDisplayNameWithQueuePrefix(call), fontSize = 26.sp, textAlign = TextAlign.Center)
        val number = call.firstCallParticipant?.displayedNumber
        if (!number.isNullOrEmpty()) Text(number)
        val status = callControlViewModel.getCallStatusText(call)
        // An established call with an empty status shows timerText instead, e.g. status "" with
        // CALL_STATE_ESTABLISHED gives the running duration, while any non-empty status wins even
        // when established.
        Text(
            if (status.isEmpty() && call.getCallState() == Call.CALL_STATE_ESTABLISHED) callControlViewModel.timerText else status,
            style = MaterialTheme.typography.caption,
        )
    }
}

/**
 * Decline calls onHangUpCall for both the first and the second ringing call; for a second call,
 * accepting splits into ending or holding the current call first.
 */
@Composable
private fun AnswerButtons(callControlViewModel: CallControlViewModel, secondCall: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 16.dp)) {
        Button(
            onClick = { callControlViewModel.onHangUpCall() },
            colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFFC62828), contentColor = Color.White),
        ) {
            Text(stringResource(R.string.callcontrol_text_call_options_decline))
        }
        if (secondCall) {
            Button(onClick = { callControlViewModel.onEndAndAcceptClicked() }) {
                Text(stringResource(R.string.incall_end_and_accept))
            }
            Button(onClick = { callControlViewModel.onHoldAndAcceptClicked() }) {
                Text(stringResource(R.string.incall_hold_and_accept))
            }
        } else {
            Button(
                onClick = { callControlViewModel.onAcceptClicked() },
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF2E7D32), contentColor = Color.White),
            ) {
                Text(stringResource(R.string.callcontrol_text_call_options_answer))
            }
        }
    }
}

/**
 * Two rows of fixed-width toggles whose pressed looks come straight from view model flags, so a
 * toggle changes its look only when the view model flag changes.
 */
@Composable
private fun CallControls(callControlViewModel: CallControlViewModel, isMuted: Boolean, twoCalls: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ToggleButton(stringResource(R.string.incall_mute), isMuted) { callControlViewModel.muteCall() }
        val context = LocalContext.current
        ToggleButton(stringResource(R.string.incall_hold), callControlViewModel.isOnHoldButtonPressed) {
            // A call on another device (the desk phone) is held through the alerter.
            if (callControlViewModel.focusedCall.value?.isGSMCall() == true) callControlViewModel.toggleHoldGSMCall(context)
            else callControlViewModel.holdCall()
        }
        // Flipping isKeyboardVisible is what makes InCallScreen show or hide the Keypad.
        ToggleButton(stringResource(R.string.incall_keypad), callControlViewModel.isKeyboardVisible) {
            callControlViewModel.isKeyboardVisible = !callControlViewModel.isKeyboardVisible
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
        ToggleButton(
            callControlViewModel.audioButtonLabel,
            callControlViewModel.isAudioButtonPressed,
            enabled = callControlViewModel.isAudioButtonEnabled,
            icon = callControlViewModel.audioButtonIcon,
        ) {
            // The audio toggle only opens or closes the chooser; a Telecom route pick also closes
            // it from InCallScreen.
            callControlViewModel.showAudioDeviceChooser = !callControlViewModel.showAudioDeviceChooser
        }
        ToggleButton(stringResource(R.string.incall_call_actions), callControlViewModel.isCallActionsButtonPressed) {
            callControlViewModel.isCallActionsButtonPressed = !callControlViewModel.isCallActionsButtonPressed
        }
        if (twoCalls) {
            // Merge is offered only with two calls and is never drawn as pressed.
            ToggleButton(stringResource(R.string.incall_merge_calls), false) {
                // Calls on another device (the desk phone) are merged through the alerter.
                if (callControlViewModel.focusedCall.value?.isGSMCall() == true) callControlViewModel.mergeParticipants()
                else callControlViewModel.mergeCalls()
            }
        }
    }
}

/**
 * pressed swaps the outlined colours for filled button colours on the same OutlinedButton; the 104
 * dp width and single-line label keep toggles the same size, so long labels are clipped, not
 * wrapped.
 */
@Composable
private fun ToggleButton(label: String, pressed: Boolean, enabled: Boolean = true, icon: Int? = null, onClick: () -> Unit) {
    val colors = if (pressed) {
        ButtonDefaults.buttonColors()
    } else {
        ButtonDefaults.outlinedButtonColors()
    }
    OutlinedButton(onClick = onClick, enabled = enabled, colors = colors, modifier = Modifier.width(104.dp)) {
        if (icon != null) {
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp).padding(end = 4.dp))
        }
        Text(label, maxLines = 1)
    }
}

/**
 * Shows the digits sent so far above the pad; dialPadNumbers is split into rows of three, e.g.
 * twelve keys give four rows, and a count not divisible by three leaves a shorter last row.
 */
@Composable
private fun Keypad(dtmfValues: String, onNumberClick: (String) -> Unit) {
    Text(dtmfValues, fontSize = 22.sp, modifier = Modifier.padding(bottom = 8.dp))
    dialPadNumbers.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Only a digit tap does anything; long press and letter taps get empty suspend
            // lambdas, and the digit lambda is remembered per key so NumberItem gets the same
            // instance across recompositions.
            row.forEach { key ->
                NumberItem(
                    number = key.number,
                    letters = key.letters,
                    onLongPress = remember { suspend { } },
                    onNumberClick = remember(key) { suspend { onNumberClick(key.number) } },
                    onLetterClick = remember { suspend { } },
                )
            }
        }
    }
}

/**
 * One row per device from the view model, clickable through DeviceRouteClickable built with that
 * device; the check mark follows device.isSelected.
 */
@Composable
private fun AudioDeviceItem(device: CallControlDevice, callControlViewModel: CallControlViewModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(DeviceRouteClickable(true, null, Role.Button, device, callControlViewModel).modifier())
            .padding(12.dp),
    ) {
        Text(device.label, modifier = Modifier.weight(1f))
        if (device.isSelected) Text("✓")
    }
}

/**
 * The chooser state is logged on every composition, before the null check, so the log also covers
 * a chooser with no focused call; with a null callId no list is drawn.
 */
@Composable
private fun TelecomAudioDevices(
    callId: String?,
    telecomCallState: TCallState?,
    isCallActive: Boolean,
    availableEndpoints: List<CallEndpointCompat>,
    currentEndpoint: CallEndpointCompat?,
    onAudioRouteClick: (String, CallEndpointCompat) -> Unit,
) {
    TelecomAudioDiagnostics.logAudioDeviceChooserState(
        callId, telecomCallState, isCallActive, availableEndpoints, currentEndpoint,
        showChooser = true, telecomEnabled = true,
    )
    if (callId == null) return
    val content = TelecomAudioDeviceItemContent(availableEndpoints, currentEndpoint, callId, onAudioRouteClick)
    // The list is capped at 240 dp and scrolls past that; keys come from each endpoint's
    // identifier, which must be unique because LazyColumn rejects duplicate keys.
    LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
        items(
            count = availableEndpoints.size,
            key = ItemKeyAt({ it.identifier }, availableEndpoints),
            contentType = ItemContentTypeAt(DefaultItemKey, availableEndpoints),
        ) { index -> content(this, index) }
    }
}

/**
 * One Telecom audio route; the route in use is marked.
 */
@Composable
fun TelecomAudioDeviceItem(
    current: CallEndpointCompat?,
    endpoint: CallEndpointCompat,
    callId: String,
    onAudioRouteClick: (String, CallEndpointCompat) -> Unit,
) {
    // The route in use is found by comparing identifiers, not endpoint objects; a null current
    // marks no row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(AudioRouteClickable(true, null, Role.Button, endpoint, onAudioRouteClick, callId).modifier())
            .padding(12.dp),
    ) {
        Text(endpoint.name.toString(), modifier = Modifier.weight(1f))
        if (current?.identifier == endpoint.identifier) Text("✓")
    }
}

/**
 * One button per CallTransferMode with its label, in a fixed order; all four handlers share one
 * showAvailableDeviceMenu flag that starts false and lives as long as this composable.
 */
@Composable
private fun CallActions(activity: Activity, callControlViewModel: CallControlViewModel) {
    val showAvailableDeviceMenu = remember { mutableStateOf(false) }
    listOf(
        CallTransferMode.DIRECT to R.string.incall_transfer_direct,
        CallTransferMode.CONSULTED to R.string.incall_add_call,
        CallTransferMode.CONFERENCE to R.string.call_action_conference,
        CallTransferMode.DEVICE to R.string.incall_transfer_device,
    ).forEach { (mode, label) ->
        val onClick = remember(mode, activity) {
            // The handler is remembered per mode and activity, so recompositions reuse the same
            // instance.
            TransferActionClick(mode, activity, showAvailableDeviceMenu, callControlViewModel)
        }
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            Text(stringResource(label))
        }
    }
}
