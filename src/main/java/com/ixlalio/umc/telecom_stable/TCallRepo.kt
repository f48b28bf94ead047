package com.ixlalio.umc.telecom_stable

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallEndpointCompat
import com.ixlalio.umc.telecom_stable.model.TCallData
import com.ixlalio.umc.telecom_stable.service.TLocalServiceBinder
import com.ixlalio.umc.telecom_stable.service.TelecomVoipService
import com.ixlalio.umca.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository for managing telecom call data and interactions with the [TelecomVoipService].
 * Acts as an intermediary between the VoIP service and the application layer,
 * providing access to call data and allowing call management actions.
 */
class TCallRepo {
    companion object {
        /** Log tag for this repository class. */
        const val LOG_TAG = "TelecomStable_TCallRepo"
    }

    /** Internal scope for managing coroutines within the repository. */
    private val mRepositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Binder for interacting with the [TelecomVoipService]. Null if not bound. */
    private var mBinder: TLocalServiceBinder? = null
    /** Job for collecting call data updates from the service. */
    private var mServiceCollectionJob: Job? = null
    /** State flow holding the list of current call data models. */
    private val _callDataFlow = MutableStateFlow<List<TCallData>>(emptyList())
    /** Public read-only state flow for observing call data updates. */
    val callDataFlow: StateFlow<List<TCallData>> = _callDataFlow.asStateFlow()
    /** Flag indicating whether the repository is currently bound to the service. */
    private var mIsBound = false
    /** Context used to bind the service, stored for unbinding. */
    private var mBoundContext: Context? = null
    /** A call queued until the service is bound. */
    private data class PendingCall(
        val attributes: CallAttributesCompat,
        val callId: String,
    )
    /**
     * Calls that arrive while no binder is available wait here and are handed over in arrival
     * order once onServiceConnected runs. Access is synchronized because the queue is filled by
     * the add methods and drained by the connection callback. Entries are not deduplicated, so the
     * same callId queued twice is added twice.
     */
    private val mPendingCalls = ArrayList<PendingCall>()

    private fun logState(): String {
        /**
         * Reads the current flow value twice for logging only. With concurrent updates, the count
         * and the id list can come from different emissions.
         */
        return "mIsBound=$mIsBound binderNull=${mBinder == null} callCount=${_callDataFlow.value.size} callIds=[${_callDataFlow.value.joinToString { it.callId }}]"
    }

    /**
     * Establishes a connection to the [TelecomVoipService] if not already bound.
     * If not bound, it starts and binds to the service.
     *
     * @param context The application context.
     */
    fun maybeConnectService(context: Context) {
        Log.i(LOG_TAG, "maybeConnectService called currentState=${logState()}")
        // mIsBound only becomes true in onServiceConnected. A second call made while a bind is
        // still pending therefore starts and binds again.
        if (mIsBound) {
            Log.i(LOG_TAG, "maybeConnectService: Already bound, skipping.")
            return
        }

        val applicationContext = context.applicationContext
        val intent = Intent(applicationContext, TelecomVoipService::class.java)

        Log.i(LOG_TAG, "maybeConnectService: Attempting startService and bindService.")
        try {
            // The service is started as well as bound, so it keeps running after unbind until it
            // is stopped. When binding fails, the start is undone with stopService below.
            applicationContext.startService(intent)
            Log.d(LOG_TAG, "startService called.")
            val bindResult = applicationContext.bindService(
                intent,
                mServiceConnection,
                Context.BIND_AUTO_CREATE
            )
            if (bindResult) {
                Log.d(LOG_TAG, "bindService call initiated successfully.")
                // The context is kept only on a successful bind, because maybeDisconnectService
                // unbinds through it.
                mBoundContext = applicationContext
            } else {
                Log.e(LOG_TAG, "bindService call returned false. Service might not be available.")
                applicationContext.stopService(intent)
            }
        } catch (e: SecurityException) {
            Log.e(LOG_TAG, "connectService: Failed to start/bind service due to SecurityException. Check permissions.", e)
        } catch (e: IllegalStateException) {
            Log.e(LOG_TAG, "connectService: Failed to start/bind service due to IllegalStateException.", e)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "connectService: Unexpected error starting/binding service.", e)
        }
    }

    /**
     * Disconnects from the [TelecomVoipService] if currently bound and no calls are active.
     * It's advisable to call this when the repository is no longer needed to release resources.
     */
    fun maybeDisconnectService() {
        Log.i(LOG_TAG, "maybeDisconnectService called currentState=${logState()}")
        // The check uses the last list collected from the service. An empty list means no calls
        // were reported, not necessarily that the service has none.
        if (_callDataFlow.value.isNotEmpty()) {
            Log.i(
                LOG_TAG,
                "maybeDisconnectService: Skipping - active calls present: ${_callDataFlow.value.map { it.callId }}",
            )
            return
        }
        if (mIsBound && mBoundContext != null) {
            Log.i(LOG_TAG, "maybeDisconnectService: Unbinding from VoipService.")
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered. Local state below is reset whether or not it throws.
                mBoundContext?.unbindService(mServiceConnection)
            } catch (e: IllegalArgumentException) {
                Log.w(LOG_TAG, "disconnectService: ServiceConnection not registered? Already unbound?", e)
            }

            mIsBound = false
            mBinder = null
            // Cancelling collection leaves _callDataFlow holding its last value. This is an empty
            // list here, because non-empty lists return early above.
            mServiceCollectionJob?.cancel()
            mServiceCollectionJob = null
            mBoundContext = null
        } else {
            Log.i(LOG_TAG, "maybeDisconnectService: Not currently bound.")
        }
    }

    /**
     * Starts collecting call data updates from the service via a coroutine.
     * Cancels any previous collection job.
     */
    private fun startCollectingFromService() {
        // The binder is captured once so the launched coroutine keeps using it even if mBinder is
        // nulled by a later disconnect.
        val currentBinder = mBinder
        Log.i(LOG_TAG, "startCollectingFromService binderNull=${currentBinder == null} state=${logState()}")
        if (currentBinder == null) {
            Log.i(LOG_TAG, "startCollectingFromService: Binder is null, cannot collect.")
            return
        }

        // Cancel any existing job before starting a new one
        mServiceCollectionJob?.cancel()

        mServiceCollectionJob = mRepositoryScope.launch {
            Log.i(LOG_TAG, "Collection from service flow started.")
            currentBinder.getCallDataUpdates().collect { callDataList ->
                Log.i(
                    LOG_TAG,
                    "Received data from service: callCount=${callDataList.size} callIds=[${callDataList.map { it.callId }}] states=[${callDataList.map { it.callState }}]",
                )
                // One diagnostics snapshot is logged per call for every update, including calls
                // whose state did not change.
                callDataList.forEach { callData ->
                    TelecomAudioDiagnostics.logCallAudioSnapshot(
                        callId = callData.callId,
                        telecomState = callData.callState,
                        availableEndpoints = callData.availableEndpoints,
                        currentEndpoint = callData.currentEndpoint,
                        reason = "repoFlowUpdate",
                    )
                }
                // Each emission replaces the whole list, so a call missing from an update
                // disappears from callDataFlow.
                _callDataFlow.value = callDataList
            }
        }
        Log.i(LOG_TAG, "startCollectingFromService: collection job started.")
    }

    /**
     * ServiceConnection implementation for handling connection events to the [TelecomVoipService].
     */
    private val mServiceConnection = object : ServiceConnection {
        /**
         * Called when the connection to the service is established.
         *
         * @param name The component name of the service that has been connected.
         * @param service The IBinder of the Service's communication channel.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.i(LOG_TAG, "onServiceConnected name=$name serviceNull=${service == null} currentState=${logState()}")
            // A null binder leaves the repository unbound. Pending calls stay queued and no
            // collection is started.
            if (service == null) {
                Log.w(LOG_TAG, "onServiceConnected: IBinder service is null!")
                mIsBound = false
                return
            }
            try {
                // Any binder that is not a TLocalServiceBinder.Connector throws ClassCastException
                // here. That path leaves the repository unbound with mBinder unchanged.
                val binderConnector = service as TLocalServiceBinder.Connector
                val localBinder = binderConnector.getService()
                mBinder = localBinder
                // mBinder is assigned before mIsBound, so the "mIsBound && mBinder != null" checks
                // elsewhere never see the flag set without a binder.
                mIsBound = true
                Log.i(LOG_TAG, "Service bound successfully. stateAfterBind=${logState()}")
                startCollectingFromService()
                // Collection is launched before the queued calls are handed to the binder. The
                // lock is held while they are added, so a call queued concurrently is either
                // flushed here or sees the bound state and goes straight to the binder.
                synchronized(mPendingCalls) {
                    if (mPendingCalls.isNotEmpty()) {
                        Log.i(
                            LOG_TAG,
                            "onServiceConnected: Flushing ${mPendingCalls.size} pending calls to binder",
                        )
                        mPendingCalls.forEach { pending ->
                            localBinder.addCall(pending.attributes, pending.callId)
                        }
                        // The queue is cleared only after every pending call has been handed over.
                        // If the cast or a null binder aborts the connection, queued calls stay
                        // here for the next successful connection.
                        mPendingCalls.clear()
                    }
                }
            } catch (e: ClassCastException) {
                Log.e(LOG_TAG, "onServiceConnected: Error casting IBinder to LocalIcsBinder.Connector", e)
                mIsBound = false
            }
        }

        /**
         * Called when the connection to the service has been unexpectedly disconnected.
         * This typically happens if the service crashes or is killed.
         *
         * @param name The component name of the service whose connection has been lost.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.i(LOG_TAG, "onServiceDisconnected name=$name previousState=${logState()}")
            // _callDataFlow is not cleared here. It keeps the last list from the lost service, so
            // maybeDisconnectService keeps skipping until a new collection replaces it.
            mIsBound = false
            mBinder = null
            mServiceCollectionJob?.cancel() // Stop collection
            mServiceCollectionJob = null
            mBoundContext = null
        }
    }

    /**
     * Returns the binder if the service is bound, else queues the call for onServiceConnected's
     * flush and returns null. Check and queue share the flush's lock, so no call is queued after it.
     */
    private fun boundBinderOrQueue(attributes: CallAttributesCompat, callID: String) =
        synchronized(mPendingCalls) {
            if (mIsBound && mBinder != null) {
                mBinder
            } else {
                mPendingCalls.add(PendingCall(attributes, callID))
                null
            }
        }

    /**
     * Delegates adding an outgoing call to the service if bound;
     * otherwise queues it and connects to the service.
     *
     * @param callAttributesCompat The attributes of the outgoing call.
     * @param callID The unique ID for the call.
     */
    fun addOutgoingCall(callAttributesCompat: CallAttributesCompat, callID: String) {
        Log.i(
            LOG_TAG,
            "addOutgoingCall callID=$callID displayName=${callAttributesCompat.displayName} direction=${callAttributesCompat.direction} state=${logState()}",
        )
        // Both the flag and the binder are checked. onServiceConnected sets the flag to false on a
        // null or wrong-typed binder without clearing mBinder.
        val boundBinder = boundBinderOrQueue(callAttributesCompat, callID)
        if (boundBinder != null) {
            boundBinder.addCall(callAttributesCompat, callID)
            Log.i(LOG_TAG, "addOutgoingCall: delegated to binder for callID=$callID")
        } else {
            Log.i(LOG_TAG, "addOutgoingCall: Service not bound, queueing as pending call.")
            // Reuses the context from the last successful bind, falling back to App.appContext
            // when none is stored.
            mBoundContext?.let { maybeConnectService(it) } ?: maybeConnectService(App.appContext)
        }
    }

    /**
     * Delegates handling an incoming call detection to the service if bound;
     * otherwise queues it and connects to the service.
     *
     * @param attributes The attributes of the incoming call.
     * @param id The unique ID for the call.
     */
    fun onIncomingCallDetected(attributes: CallAttributesCompat, id: String) {
        Log.i(
            LOG_TAG,
            "onIncomingCallDetected id=$id displayName=${attributes.displayName} address=${attributes.address} state=${logState()}",
        )
        val boundBinder = boundBinderOrQueue(attributes, id)
        if (boundBinder != null) {
            boundBinder.addCall(attributes, id)
            Log.i(LOG_TAG, "onIncomingCallDetected: delegated to binder for id=$id")
        } else {
            Log.i(LOG_TAG, "onIncomingCallDetected: Service not bound, queueing as pending call.")
            mBoundContext?.let { maybeConnectService(it) } ?: maybeConnectService(App.appContext)
        }
    }

    /**
     * Delegates setting a call as active to the service if bound.
     *
     * @param callId The ID of the call to activate.
     */
    fun setCallActive(callId: String) {
        Log.i(LOG_TAG, "setCallActive callId=$callId state=${logState()}")
        // Unlike the add methods, call commands are not queued. When unbound they are dropped
        // after logging, and the same holds for every delegate below.
        if (mIsBound && mBinder != null) {
            mBinder?.setCallActive(callId)
        } else {
            Log.i(LOG_TAG, "setCallActive: Service not bound, skipping.")
        }
    }

    /**
     * Delegates setting a call as inactive to the service if bound.
     *
     * @param callId The ID of the call to make inactive.
     */
    fun setCallInactive(callId: String) {
        Log.i(LOG_TAG, "setCallInactive callId=$callId state=${logState()}")
        if (mIsBound && mBinder != null) {
            mBinder?.setCallInactive(callId)
        } else {
            Log.i(LOG_TAG, "setCallInactive: Service not bound, skipping.")
        }
    }

    /**
     * Delegates ending a call to the service if bound.
     *
     * @param callId The ID of the call to end.
     */
    fun endCall(callId: String) {
        Log.i(LOG_TAG, "endCall callId=$callId state=${logState()}")
        if (mIsBound && mBinder != null) {
            mBinder?.endCall(callId)
        } else {
            Log.i(LOG_TAG, "endCall: Service not bound, skipping.")
        }
    }

    /**
     * Delegates switching the audio endpoint for a call to the service if bound.
     *
     * @param callId The ID of the call.
     * @param endpointCompat The target [CallEndpointCompat].
     */
    fun switchCallEndpoint(callId: String, endpointCompat: CallEndpointCompat) {
        Log.i(LOG_TAG, "switchCallEndpoint callId=$callId endpoint=${endpointCompat.name} state=${logState()}")
        if (mIsBound && mBinder != null) {
            mBinder?.switchCallEndpoint(callId, endpointCompat)
        } else {
            Log.i(LOG_TAG, "switchCallEndpoint: Service not bound, skipping.")
        }
    }

    /**
     * Delegates toggling microphone mute state to the service if bound.
     *
     * @param isMuted True to mute, false to unmute.
     */
    fun toggleGlobalMute(isMuted: Boolean) {
        Log.i(LOG_TAG, "toggleGlobalMute isMuted=$isMuted state=${logState()}")
        if (mIsBound && mBinder != null) {
            mBinder?.toggleGlobalMute(isMuted)
        } else {
            Log.i(LOG_TAG, "toggleGlobalMute: Service not bound, skipping.")
        }
    }

    /**
     * Delegates toggling local silence of a call to the service if bound.
     */
    fun toggleLocalCallSilence(callId: String, isMuted: Boolean) {
        Log.i(LOG_TAG, "toggleLocalCallSilence callId=$callId isMuted=$isMuted state=${logState()}")
        if (mIsBound && mBinder != null) {
            mBinder?.toggleLocalCallSilence(callId, isMuted)
        } else {
            Log.i(LOG_TAG, "toggleLocalCallSilence: Service not bound, skipping.")
        }
    }

    /**
     * Delegates adding a participant to a conference call to the service if bound.
     */
    fun addParticipant(callId: String) {
        Log.i(LOG_TAG, "addParticipant callId=$callId state=${logState()}")
        if (mIsBound && mBinder != null) {
            mBinder?.addParticipant(callId)
        } else {
            Log.i(LOG_TAG, "addParticipant: Service not bound, skipping.")
        }
    }

    /**
     * Delegates removing a participant from a conference call to the service if bound.
     */
    fun removeParticipant(callId: String) {
        Log.i(LOG_TAG, "removeParticipant callId=$callId state=${logState()}")
        if (mIsBound && mBinder != null) {
            mBinder?.removeParticipant(callId)
        } else {
            Log.i(LOG_TAG, "removeParticipant: Service not bound, skipping.")
        }
    }

    /**
     * Delegates changing the icon for a call to the service if bound.
     */
    fun changeCallIcon(callId: String) {
        Log.i(LOG_TAG, "changeCallIcon callId=$callId state=${logState()}")
        if (mIsBound && mBinder != null) {
            mBinder?.changeCallIcon(callId)
        } else {
            Log.i(LOG_TAG, "changeCallIcon: Service not bound, skipping.")
        }
    }
}
