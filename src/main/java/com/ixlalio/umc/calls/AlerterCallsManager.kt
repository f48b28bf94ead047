/*
 * Receives BLF call-metadata updates from the grid alerter manager and folds them into the local
 * call objects held by PhoneControls. For each channel, and only while exactly one local softphone
 * call or exactly one local GSM call exists, it finds the matching CallLocal. That is the pickup
 * call for pickup channels and otherwise the call with that channel id. It copies recording and
 * device info and applies the established, calling, three-way or conference state. Each change is
 * pushed back through PhoneControls' GSM or softphone update path. Nothing arrives until
 * subscribeBLFCallStateListener has registered the object.
 */
package com.ixlalio.umc.calls

import android.util.Patterns
import com.galvevik.vera.R
import com.galvevik.vera.grid.BLFCallStateListener
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.model.alerter.AlerterCall
import com.galvevik.vera.grid.model.alerter.AlerterCallMeta
import com.galvevik.vera.grid.model.alerter.AlerterCallParty
import com.galvevik.vera.grid.model.alerter.AlerterCallState
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.ixlalio.umc.calls.models.Call
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umca.App
import java.util.Locale

object AlerterCallsManager : BLFCallStateListener {

    fun subscribeBLFCallStateListener() {
        GridProvider.INSTANCE.obtain(App.appContext).alerterManager.addblfCallStateListener(this)
    }

    fun unsubscribeBLFCallStateListener() {
        GridProvider.INSTANCE.obtain(App.appContext).alerterManager.removeblfCallStateListener(this)
    }

    /**
     * The call-state and call-ended callbacks are empty; only callInfosChanged reacts to alerter
     * updates.
     */
    override fun callStateChanged(callList: HashMap<String, AlerterCall>?) {
    }

    override fun callEnded() {
    }


    override fun callInfosChanged(callListInfos: HashMap<String, AlerterCallMeta>) {
        callListInfos.let { it ->
            for ((channelId: String, callInfo: AlerterCallMeta) in it) {
                // The guard is checked per channel. With two or more softphone calls and two or
                // more GSM calls, no CallLocal is updated, though handleGSMCalls below may still
                // run.
                if (PhoneControls.getInstance()
                        .getMapLocalCallsSize() == 1 || PhoneControls.getInstance()
                        .mapLocalGSMCallsSize == 1
                ) {
                    val call: CallLocal?
                    if (GridProvider.INSTANCE.obtain(App.appContext).alerterManager.isPickUpCall(callInfo)) {
                        // this is a pick up call. Assign channel id to pick up callLocal object
                        call = PhoneControls.getInstance().pickUpCall
                        // Binding the channel id lets later updates for this channel find the call
                        // through getCallLocalByChannelId.
                        call?.apply {
                            this.channelId = channelId
                        }
                    } else {
                        call = PhoneControls.getInstance().getCallLocalByChannelId(channelId)
                    }
                    if (call != null) {
                        // "start" means recording and "pause" means paused; any other value, null
                        // included, clears both flags.
                        call.isRecording = (callInfo.recording.equals("start"))
                        call.isRecordingPaused =(callInfo.recording.equals("pause"))
                        call.deviceID = callInfo.device
                        when (callInfo.state) {
                            AlerterCallState.ESTABLISHED -> {
                                // We received Call Established on a call that is part of a conference or three where one party left but we already had a CallParticipant for it.
                                val shouldRemoveBeforeUpdate =
                                     ((call.extendedState == Call.ExtendedState.THREE_WAY ||
                                            call.extendedState == Call.ExtendedState.CONFERENCE)
                                            && call?.secondCallCallParticipant != null)
                                            && !call.isGSMCall
                                // For a non-GSM call leaving three-way or conference with a second
                                // participant, inactive parties are dropped before the display
                                // update so the label comes from the survivor; in every other case
                                // removal happens after the state reset.
                                if (!(call.isGSMCall)) {
                                    if (shouldRemoveBeforeUpdate) {
                                        call.removeInactivePartyParticipants(callInfo.activeUri)
                                    }

                                    updateParticipantNumberDisplay(callInfo, call)
                                }
                                // Resetting to NONE lets the CALLING branch fire again if this
                                // call later goes back to calling.
                                call.extendedState = Call.ExtendedState.NONE
                                call.activeUri = callInfo.activeUri
                                if (!shouldRemoveBeforeUpdate) {
                                    call.removeInactivePartyParticipants(callInfo.activeUri)
                                }
                                call.firstCallParticipant.heldBy = callInfo.heldBy
                                if (call.isGSMCall) {
                                    PhoneControls.getInstance().updateGSMCall(call.callId, call)
                                } else {
                                    PhoneControls.getInstance().updateCall(call.callId, call)
                                }
                            }

                            AlerterCallState.CALLING -> {
                                if (call.extendedState != Call.ExtendedState.CALLING) {

                                    //Try updating the call and set updates it only on first occurrence when ext state changed.
                                    call.extendedState = Call.ExtendedState.CALLING
                                    call.activeUri=callInfo.activeUri
                                    call.activeUri = callInfo.activeUri

                                    call.firstCallParticipant.alerterCallState = AlerterCallState.CALLING

                                    // Softphone calls go through handleCallLocal here, not
                                    // updateCall as in the other states.
                                    if (call.isGSMCall) {
                                        PhoneControls.getInstance().updateGSMCall(call.callId, call)
                                    } else {
                                        PhoneControls.getInstance().handleCallLocal(call.callId, call)
                                    }
                                }
                            }

                            // Unlike CONFERENCE, this branch leaves
                            // firstCallParticipant.alerterCallState unchanged.
                            AlerterCallState.THREE_WAY -> {
                                    call.extendedState = Call.ExtendedState.THREE_WAY
                                    call.activeUri=callInfo.activeUri
                                    call.updateThreePartyParticipants(
                                        callInfo.activeUri,
                                        callInfo.passiveUri
                                    )
                                    if (call.isGSMCall) {
                                        PhoneControls.getInstance().updateGSMCall(call.callId, call)
                                    } else {
                                            PhoneControls.getInstance().updateCall(call.callId, call)
                                    }
                            }

                            AlerterCallState.CONFERENCE -> {

                                call.extendedState = Call.ExtendedState.CONFERENCE
                                call.activeUri=callInfo.activeUri
                                call.updateThreePartyParticipants(
                                    callInfo.activeUri,
                                    callInfo.passiveUri
                                )
                                call.firstCallParticipant.alerterCallState =
                                    AlerterCallState.CONFERENCE

                                if (call.isGSMCall) {
                                    PhoneControls.getInstance().updateGSMCall(call.callId, call)
                                } else {
                                    PhoneControls.getInstance().updateCall(call.callId, call)
                                }
                            }

                            else -> {}
                        }
                    }
                }
            }
        }

        // Runs once per notification, whether or not the loop updated any call.
        if (!PhoneControls.getInstance()
                .areSoftphoneCalls(callListInfos) || FlavorHelper.isSmartMobileApp()
        ) {
            PhoneControls.getInstance().handleGSMCalls(callListInfos)
        }
    }

    /**
     * Picks the callee or the caller as the party to show and writes its label, name or number
     * into firstCallParticipant.
     */
    private fun updateParticipantNumberDisplay(callInfo: AlerterCallMeta, callLocal: CallLocal){
        // A null display name becomes "", so the case-insensitive match below succeeds only for a
        // callee whose display name is empty.
        val callerName = callInfo.displayName ?: ""
        callInfo.let{calleeCallInfo->
            // Use the callee for pickup calls or when its name matches the call's display name, otherwise the caller
            val displayCallParty = (calleeCallInfo.callee!=null && calleeCallInfo.callee?.displayName.equals(other = callerName, ignoreCase = true) ) ||
                    GridProvider.INSTANCE.obtain(App.appContext).alerterManager.isPickUpCall(callInfo)

            val displayPartyToUpdate: AlerterCallParty? = if (displayCallParty) calleeCallInfo.callee else calleeCallInfo.caller

            displayPartyToUpdate?.let { droppedUser ->

                callLocal.firstCallParticipant?.let {callParticipant->
                    if (droppedUser.userProvided.equals(other="anonymous", ignoreCase = true)) {
                        // The first character is uppercased with Locale.ROOT, so a resource value
                        // "unknown" would show as "Unknown"; an empty string stays empty.
                        val anonymousDisplayName = App.appContext.getString(R.string.anonymous).let {
                            if (it.isNotEmpty()) it.substring(0, 1).uppercase(Locale.ROOT) + it.substring(1) else it
                        }

                        callParticipant.displayedLabel = anonymousDisplayName
                    } else {

                        // Internal party: a non-empty value other than the literal text "null"
                        // sets label and name to prefix plus display name, and the number to the
                        // internal value.
                        if (droppedUser.internal != "null" && !(droppedUser.internal.isNullOrEmpty())) {
                            callLocal.firstCallParticipant.displayedLabel =
                                droppedUser.prefix + droppedUser.displayName

                            callLocal.firstCallParticipant.displayName =
                                droppedUser.prefix + droppedUser.displayName

                            callLocal.firstCallParticipant.displayedNumber =
                                droppedUser.internal ?: ""

                        } else {
                            // External party: both the reported number and the current one are
                            // normalised to E.164, so formatting differences alone don't count as
                            // a change.
                            val e164Number =
                                PhonebookUtils.getE164Number(
                                    droppedUser.userProvided,
                                    App.appContext, true
                                )

                            var existingcallerE164Number =
                                PhonebookUtils.getE164Number(
                                    callLocal.firstCallParticipant.displayedNumber,
                                    App.appContext, true
                                )
                            val existingDisplayedLabel =
                                callLocal.firstCallParticipant.displayedLabel

                            // The label is replaced only if the number changed, the label is empty
                            // or the label looks like a phone number. Example: label "Front desk"
                            // with old and new number +4912345 keeps "Front desk".
                            if (!existingcallerE164Number.equals(
                                    e164Number,
                                    ignoreCase = true
                                ) ||
                                existingDisplayedLabel.isNullOrEmpty() ||
                                Patterns.PHONE.matcher(existingDisplayedLabel)
                                    .matches()
                            ) {
                                callLocal.firstCallParticipant.displayedLabel =
                                    e164Number
                            }

                            // The number is refreshed even when the existing label is kept.
                            callLocal.firstCallParticipant.displayedNumber = e164Number
                        }
                    }
                }
            }
        }
    }

}
