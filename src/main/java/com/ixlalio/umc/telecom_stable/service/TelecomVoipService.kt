/*
 * Registers the app with Telecom when created and, for each call id the app adds, launches a
 * coroutine that hands the call to CallsManager with its extensions. That coroutine's job, its
 * request channels and its extension holder are kept in mActiveCalls under the call id. All call
 * state lives in _callDataList: updateCallDataInternal changes it, and clients read it through
 * callDataList. App requests reach a running call as messages on its CallActions channels, which
 * handleCallActions drains. A disconnected call is marked DISCONNECTED, and a removal job kept in
 * mDelayedRemovalJobs runs later for it.
 */
@file:OptIn(ExperimentalAppActions::class)

package com.ixlalio.umc.telecom_stable.service

import androidx.core.telecom.util.ExperimentalAppActions
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.IBinder
import android.telecom.DisconnectCause
import android.util.Log

import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import androidx.core.telecom.extensions.CallIconExtension
import androidx.core.telecom.extensions.ExtensionInitializationScope
import androidx.core.telecom.extensions.LocalCallSilenceExtension
import androidx.core.telecom.extensions.ParticipantExtension
import androidx.core.telecom.extensions.RaiseHandState

import com.galvevik.vera.R
import com.ixlalio.umc.telecom_stable.ParticipantsExtensionManager
import com.ixlalio.umc.telecom_stable.TelecomAudioDiagnostics
import com.ixlalio.umc.telecom_stable.model.ExtensionSettings
import com.ixlalio.umc.telecom_stable.model.InitializedExtensionsHolder
import com.ixlalio.umc.telecom_stable.model.TCallData
import com.ixlalio.umc.telecom_stable.model.TCallState
import com.ixlalio.umc.telecom_stable.model.toParticipant

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hands the app's VoIP calls to the Android Telecom framework (androidx.core.telecom), so that the
 * system, Bluetooth devices and cars see them, and reports back what Telecom does with them (answer,
 * hold, disconnect, audio routes, mute). TCallRepo starts and binds it; [TLocalServiceBinder] is its
 * interface.
 */
class TelecomVoipService : Service() {
    companion object {
        const val LOG_TAG = "TelecomStable_Service"

        /** How long a disconnected call stays listed before its data is dropped, in ms. */
        const val CALL_REMOVE_DELAY = 2000L

        /**
         * Name of the preferences file that loadAllExtensionSettings reads.
         */
        private const val PREFS_EXTENSIONS = "telecom_extension_settings"
    }

    /** The app's requests for one call, read by the call's controller while Telecom runs it. */
    class CallActions {
        /**
         * UNLIMITED capacity lets the binder's trySend succeed without suspending while the
         * channel is open, so requests made before the reading loops start are kept in order.
         */
        val setActiveChannel = Channel<Unit>(Channel.UNLIMITED)
        val setInactiveChannel = Channel<Unit>(Channel.UNLIMITED)
        val disconnectChannel = Channel<Unit>(Channel.UNLIMITED)
        val switchAudioChannel = Channel<CallEndpointCompat>(Channel.UNLIMITED)
    }

    /** A call handed to Telecom: the job that runs it, its requests and its extensions. */
    class ActiveCall(
        val job: Job,
        val actions: CallActions,
        val extensions: Ref.ObjectRef<InitializedExtensionsHolder?>,
    )

    /**
     * SupervisorJob stops one failing call coroutine from cancelling the other calls. The Main
     * dispatcher runs every call coroutine and its state updates on the main thread.
     */
    private val mServiceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mBinder = TLocalServiceBinder.Connector(TLocalServiceBinder(this))
    private lateinit var mCallsManager: CallsManager
    internal lateinit var mCallNotificationManager: TCallNotificationManager

    internal val _callDataList = MutableStateFlow<List<TCallData>>(emptyList())
    val callDataList: StateFlow<List<TCallData>> = _callDataList.asStateFlow()
    /**
     * Concurrent maps, because the binder's request methods read them as well as the call
     * coroutines.
     */
    internal val mActiveCalls: MutableMap<String, ActiveCall> = ConcurrentHashMap()
    /**
     * At most one pending removal per call id; addCall cancels it when the same id is added again.
     */
    internal val mDelayedRemovalJobs: MutableMap<String, Job> = ConcurrentHashMap()

    override fun onCreate() {
        super.onCreate()
        mCallNotificationManager = TCallNotificationManager(this)
        mCallsManager = CallsManager(this)
        // A registration failure is only logged, and the service keeps running.
        try {
            mCallsManager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "registerAppWithTelecom failed", e)
        }
    }

    override fun onBind(intent: Intent?): IBinder = mBinder

    override fun onDestroy() {
        // Cancelling the scope stops every call job and every pending removal.
        mServiceScope.cancel()
        super.onDestroy()
    }

    internal fun logServiceState(callId: String): String =
        "activeCalls=${mActiveCalls.keys} pendingRemovals=${mDelayedRemovalJobs.keys} " +
            "state=${_callDataList.value.find { it.callId == callId }?.callState}"

    /** Replaces the data of callId by what update makes of it; unknown ids change nothing. */
    internal fun updateCallDataInternal(callId: String, update: (TCallData) -> TCallData) {
        // map keeps the order and the size of the list; it only swaps the matching entry.
        _callDataList.update { list -> list.map { if (it.callId == callId) update(it) else it } }
    }

    internal fun launchForCall(callId: String, block: suspend CoroutineScope.() -> Unit) {
        mServiceScope.launch {
            // The exception is caught here, so a failing request is only logged and doesn't reach
            // the scope.
            try {
                block()
            } catch (e: Exception) {
                Log.e(LOG_TAG, "[$callId] request failed", e)
            }
        }
    }

    /** Adds the call to Telecom; it stays there until it disconnects. */
    internal fun addCall(attributes: CallAttributesCompat, callId: String) {
        // A second addCall for an id that is still in mActiveCalls is ignored.
        if (mActiveCalls.containsKey(callId)) {
            Log.i(LOG_TAG, "[$callId] addCall: already added")
            return
        }
        // If the id is re-added while its removal is pending, that removal is cancelled so it
        // doesn't drop the new call's data.
        mDelayedRemovalJobs.remove(callId)?.cancel()
        val initialState =
            if (attributes.direction == CallAttributesCompat.DIRECTION_INCOMING) TCallState.RINGING else TCallState.DIALING
        // Filtering first replaces any leftover entry for the id, such as a DISCONNECTED one, so
        // the list holds one entry per id. The data must exist before the job starts, because
        // initializeExtensions reads the display name from it.
        _callDataList.update { list -> list.filter { it.callId != callId } + TCallData(callId, attributes, initialState) }
        val actions = CallActions()
        // Starts empty; it is filled while the extensions are set up, and binder requests read it.
        val holder = Ref.ObjectRef<InitializedExtensionsHolder?>()
        val job = mServiceScope.launch {
            try {
                // Suspends while Telecom runs the call. The callbacks go in this order: answer,
                // disconnect, Telecom's set-active request (routed to unholdCallJob) and
                // set-inactive request (routed to holdCallJob).
                mCallsManager.addCallWithExtensions(
                    attributes,
                    { _ -> answerCallJob(callId) },
                    { cause -> disconnectCallJob(callId, cause) },
                    { unholdCallJob(callId) },
                    { holdCallJob(callId) },
                ) {
                    setupCallExtensions(this, holder, callId, attributes, actions)
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "[$callId] addCall failed", e)
                // A failure to add or run the call goes through the normal disconnect path with
                // cause ERROR, so the call shows as DISCONNECTED and its removal is scheduled.
                handleCallDisconnectedInternal(callId, DisconnectCause(DisconnectCause.ERROR))
            }
        }
        mActiveCalls[callId] = ActiveCall(job, actions, holder)
        Log.i(LOG_TAG, "[$callId] addCall state=${logServiceState(callId)}")
    }

    /** Marks the call disconnected and drops it after [CALL_REMOVE_DELAY]. */
    internal fun handleCallDisconnectedInternal(callId: String, cause: DisconnectCause) {
        Log.i(LOG_TAG, "[$callId] disconnected cause=${cause.code}")
        updateCallDataInternal(callId) { it.copy(callState = TCallState.DISCONNECTED) }
        // Only the first disconnect schedules a removal; a repeated disconnect keeps the existing
        // timer.
        if (!mDelayedRemovalJobs.containsKey(callId)) {
            mDelayedRemovalJobs[callId] = mServiceScope.launch(block = CallRemovalJob(callId, this))
        }
    }

    /** Runs a Telecom request for the call; on success the call moves to targetState when given. */
    internal suspend fun executeControlAction(
        callId: String,
        action: suspend () -> CallControlResult,
        targetState: TCallState? = null,
    ) {
        // On Success with no targetState the call's state stays as it was; an Error is only logged
        // and the state is unchanged.
        when (val result = action()) {
            is CallControlResult.Success -> {
                if (targetState != null) updateCallDataInternal(callId) { it.copy(callState = targetState) }
            }
            is CallControlResult.Error ->
                Log.w(LOG_TAG, "[$callId] request failed: ${TelecomAudioDiagnostics.formatCallException(result.errorCode)}")
        }
    }

    /** Reads the app's requests for the call until it ends. */
    internal suspend fun handleCallActions(callId: String, actions: CallActions, scope: CallControlScope) = coroutineScope {
        // Each channel has its own loop, so requests of one kind run in order and don't wait
        // behind requests of another kind. coroutineScope returns only when all four loops end,
        // either because their channels close or because the scope is cancelled.
        launch { for (unit in actions.setActiveChannel) SetActiveChannelAction(callId, scope, this@TelecomVoipService)(unit) }
        launch { for (unit in actions.setInactiveChannel) SetInactiveChannelAction(callId, scope, this@TelecomVoipService)(unit) }
        launch { for (unit in actions.disconnectChannel) DisconnectChannelAction(callId, scope, this@TelecomVoipService)(unit) }
        launch { for (endpoint in actions.switchAudioChannel) SwitchAudioChannelAction(callId, scope, this@TelecomVoipService)(endpoint) }
    }

    /** Follows the call's audio routes, mute state and participants while Telecom runs it. */
    internal suspend fun initializeAndMonitorCall(
        scope: CallControlScope,
        callId: String,
        attributes: CallAttributesCompat,
        holder: InitializedExtensionsHolder?,
    ) = coroutineScope {
        Log.i(LOG_TAG, "[$callId] monitoring ${attributes.displayName}")
        // Copies the call's local silence extension, or null when it is switched off, into its
        // TCallData so that readers of the call data can reach it.
        updateCallDataInternal(callId) { it.copy(localCallSilenceExtension = holder?.localCallSilence) }
        launch { collectCurrentCallEndpoint(scope, callId, this@TelecomVoipService) }
        launch { collectAvailableEndpoints(scope, callId, this@TelecomVoipService) }
        launch { collectMuteState(scope, callId, this@TelecomVoipService) }
        // Participants are observed only when the participant extension was set up.
        holder?.participantsManager?.let { observeParticipants(it, holder, this@TelecomVoipService, callId, this) }
    }

    /** Which Telecom extensions calls get (settings file telecom_extension_settings). */
    internal fun loadAllExtensionSettings(): ExtensionSettings {
        val prefs = getSharedPreferences(PREFS_EXTENSIONS, Context.MODE_PRIVATE)
        // Unset keys fall back to participants on, local silence on and call icon off.
        return ExtensionSettings(
            participantEnabled = prefs.getBoolean("participantEnabled", true),
            localCallSilenceEnabled = prefs.getBoolean("localCallSilenceEnabled", true),
            callIconEnabled = prefs.getBoolean("callIconEnabled", false),
        )
    }

    internal fun initializeExtensions(
        callId: String,
        settings: ExtensionSettings,
        scope: ExtensionInitializationScope,
    ): InitializedExtensionsHolder {
        var participants: ParticipantExtension? = null
        var raiseHand: RaiseHandState? = null
        var manager: ParticipantsExtensionManager? = null
        if (settings.participantEnabled) {
            // Uses the call's display name when its data is found, otherwise an empty name.
            val remoteName = _callDataList.value.find { it.callId == callId }?.attributes?.displayName?.toString() ?: ""
            val participantsManager = ParticipantsExtensionManager(getString(R.string.telecom_participant_self), remoteName)
            // The initial list is the manager's starting value, this user and the remote party,
            // with no active participant passed.
            participants = scope.addParticipantExtension(participantsManager.participants.value.map { it.toParticipant() }, null)
            raiseHand = participants.addRaiseHandSupport { onRaiseHandUpdate(callId, participantsManager, it) }
            participants.addKickParticipantSupport { onKickParticipantRequest(callId, participantsManager, it) }
            manager = participantsManager
        }
        val localCallSilence: LocalCallSilenceExtension? =
            if (settings.localCallSilenceEnabled) {
                // Silence changes reported through the extension go to onLocalSilenceUpdate
                // together with the call id.
                scope.addLocalCallSilenceExtension(false, true) { onLocalSilenceUpdate(callId, it) }
            } else null
        val callIcon: CallIconExtension? = if (settings.callIconEnabled) scope.addCallIconExtension(callIconUri()) else null
        return InitializedExtensionsHolder(participants, raiseHand, localCallSilence, callIcon, manager)
    }

    /**
     * android.resource URI of the app's launcher icon, built from the package name and the
     * resource id.
     */
    private fun callIconUri(): Uri = Uri.parse("android.resource://$packageName/${R.mipmap.ic_launcher}")

    /**
     * Sets the device-wide microphone mute through AudioManager, not the mute of a single call.
     */
    internal fun toggleGlobalMute(isMuted: Boolean) {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMicrophoneMute = isMuted
    }

    internal fun changeCallIcon(callId: String) {
        // Returns without doing anything when the call is unknown, its extensions aren't set up
        // yet, or the call icon extension is off.
        val callIcon = mActiveCalls[callId]?.extensions?.element?.callIcon ?: return
        // Sends the same launcher icon URI again, on the service scope.
        launchForCall(callId) { callIcon.updateCallIconUri(callIconUri()) }
    }
}
