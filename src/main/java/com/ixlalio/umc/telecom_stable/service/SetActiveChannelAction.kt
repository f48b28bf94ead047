/*
 * Handles a set-active request for one call by passing a SetActiveAction to the service's shared
 * control path, with ACTIVE as the state to reach.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log
import androidx.core.telecom.CallControlScope
import com.ixlalio.umc.telecom_stable.model.TCallState

internal class SetActiveChannelAction(
    private val callId: String,
    private val callControlScope: CallControlScope,
    private val service: TelecomVoipService,
) : suspend (Unit) -> Unit {
    /**
     * The Unit argument carries nothing; only the arrival of the request matters.
     */
    override suspend fun invoke(unit: Unit) {
        Log.i("TelecomStable_Service", "[$callId] Action: setActiveChannel received")
        service.executeControlAction(
            callId = callId,
            action = SetActiveAction(callControlScope),
            targetState = TCallState.ACTIVE,
        )
    }
}
