/*
 * Gives a client of the bound service one object for every call request. Call data comes out as
 * the service's StateFlow. Requests either go straight to a service method or are sent as a
 * message on the call's CallActions channel, where the call's controller reads them. A channel
 * request for a call id that isn't in mActiveCalls does nothing.
 */
package com.ixlalio.umc.telecom_stable.service

import android.os.Binder

import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallEndpointCompat

import com.ixlalio.umc.telecom_stable.model.TCallData

import kotlinx.coroutines.flow.StateFlow

/**
 * What the app (TCallRepo) asks of the bound [TelecomVoipService]; [Connector] is the binder the
 * service hands out.
 */
class TLocalServiceBinder(private val service: TelecomVoipService) {

    /**
     * onBind returns this Binder; a client in the same process casts the IBinder to Connector and
     * calls getService to reach the wrapper.
     */
    class Connector(private val binder: TLocalServiceBinder) : Binder() {
        fun getService(): TLocalServiceBinder = binder
    }

    fun getCallDataUpdates(): StateFlow<List<TCallData>> = service.callDataList

    fun addCall(attributes: CallAttributesCompat, callId: String) = service.addCall(attributes, callId)

    fun setCallActive(callId: String) {
        // trySend doesn't suspend: the channels are UNLIMITED, so a request is queued even if the
        // controller hasn't started reading yet.
        service.mActiveCalls[callId]?.actions?.setActiveChannel?.trySend(Unit)
    }

    fun setCallInactive(callId: String) {
        service.mActiveCalls[callId]?.actions?.setInactiveChannel?.trySend(Unit)
    }

    fun endCall(callId: String) {
        service.mActiveCalls[callId]?.actions?.disconnectChannel?.trySend(Unit)
    }

    fun switchCallEndpoint(callId: String, endpoint: CallEndpointCompat) {
        service.mActiveCalls[callId]?.actions?.switchAudioChannel?.trySend(endpoint)
    }

    fun toggleGlobalMute(isMuted: Boolean) = service.toggleGlobalMute(isMuted)

    fun toggleLocalCallSilence(callId: String, isMuted: Boolean) {
        // Runs later on the service scope and only then looks up the call's data, which is null if
        // the call is gone by that time.
        service.launchForCall(callId) {
            service.toggleLocalCallSilence(service.callDataList.value.find { it.callId == callId }, callId, isMuted)
        }
    }

    fun addParticipant(callId: String) {
        // The holder's element is null until the call's extensions are set up, so a request made
        // before that does nothing.
        service.mActiveCalls[callId]?.extensions?.element?.participantsManager?.addParticipantAction()?.invoke()
    }

    fun removeParticipant(callId: String) {
        service.mActiveCalls[callId]?.extensions?.element?.participantsManager?.removeParticipantAction()?.invoke()
    }

    fun changeCallIcon(callId: String) = service.changeCallIcon(callId)
}
