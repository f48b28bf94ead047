/*
 * Turns a CallState snapshot into Compose state for an ongoing-call banner: whether a call is
 * ongoing, whether there are two calls, the extended-state label and which call is focused.
 * setOngoingCallBanner is the only public method. It reads the calls list in preference to
 * gsmCalls and picks the focused call, which is either the only entry or the one CallsUtils
 * reports as active. It publishes that call last, through updateFocusedCall. Observers read
 * focusedCall as read-only State, while the other flags are Compose-backed public vars.
 */
package com.ixlalio.umc.grid.compose.viewmodel.calls

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.galvevik.vera.R
import com.ixlalio.umc.calls.CallState
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.calls.models.Call
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umca.App

class CallBannerViewModel : ViewModel() {

    var isCallOngoing by mutableStateOf(false)
    var hasTwoCalls by mutableStateOf(false)
    var callExtendedType by mutableStateOf(Call.ExtendedState.NONE)
    var extendedTypeText by mutableStateOf("")
    private val _focusedCall = mutableStateOf<Call?>(null)
    val focusedCall: State<Call?> = _focusedCall
    var isTransferModeOn by mutableStateOf(false)

    private fun updateFocusedCall(callArg: Call?) {
        // reset first so observers are notified even when the same call is set again
        _focusedCall.value = null
        _focusedCall.value = callArg
    }

    /**
     * A non-null state with at least one entry in calls or gsmCalls counts as ongoing. When both
     * lists are non-empty, calls wins, so gsmCalls is only read when calls is empty.
     */
    fun setOngoingCallBanner(callState: CallState?) {
        Logger.i("RCV callState ${callState?.toString() ?: "null "}")
        if (callState != null && (callState.calls.isNotEmpty() || !(callState.gsmCalls.isEmpty()))) {
            var focusedCall: Call? = null

            if (callState.calls.isNotEmpty()) {
                isCallOngoing = true
                // With exactly one call, the banner copies its extended state and builds a label.
                // NONE gives an empty string, CALLING and THREE_WAY use the R.string.empty
                // resource, and CONFERENCE wraps the localized conference text as " (" + text +
                // ")".
                if (callState.calls.size == 1) {
                    val call = callState.calls.first()
                    focusedCall = call
                    hasTwoCalls = false
                    callExtendedType = call.extendedState
                    extendedTypeText = when (call.extendedState) {
                        Call.ExtendedState.NONE -> ""
                        Call.ExtendedState.CALLING -> App.appContext.getString(
                            R.string.empty
                        )

                        Call.ExtendedState.THREE_WAY ->
                            App.appContext.getString(R.string.empty)

                        Call.ExtendedState.CONFERENCE ->
                            " (" + App.appContext.getString(
                                R.string.call_action_conference
                            ) + ")"
                    }
                } else if (callState.calls.size == 2) {
                    // With two calls, the focused call is the entry at the index from
                    // CallsUtils.getActiveCallIndex, and callExtendedType and extendedTypeText
                    // keep their previous values. Three or more calls set isCallOngoing but leave
                    // focusedCall null.
                    focusedCall =
                        callState.calls[CallsUtils.getActiveCallIndex(callState.calls)]
                    hasTwoCalls = true
                }
            } else if (callState.gsmCalls.isNotEmpty()) {
                isCallOngoing = true

                // A single GSM call is focused directly, while two or more use the active index.
                // hasTwoCalls is therefore true for any count above one, and callExtendedType is
                // left as it was.
                focusedCall = if (callState.gsmCalls.size == 1) {
                    callState.gsmCalls.first()
                } else {
                    val activeIndex = CallsUtils.getActiveCallIndex(callState.gsmCalls)
                    callState.gsmCalls[activeIndex]
                }

                hasTwoCalls = callState.gsmCalls.size > 1
                extendedTypeText = ""
            }

            // Re-read on every non-empty update, so the banner follows the current transfer mode.
            isTransferModeOn = CallActionData.isTransferModeOn()

            updateFocusedCall(focusedCall)
        } else {
            // A null or empty state hides the banner, but focusedCall, extendedTypeText and
            // isTransferModeOn are not touched here and keep their last values.
            callExtendedType = Call.ExtendedState.NONE
            isCallOngoing = false
            hasTwoCalls = false
        }
    }

}
