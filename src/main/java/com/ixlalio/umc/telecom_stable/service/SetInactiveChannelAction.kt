/*
 * Handles a set-inactive request for one call by passing a SetInactiveAction to the service's
 * shared control path, with INACTIVE as the state to reach.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log
import androidx.core.telecom.CallControlScope
import com.ixlalio.umc.telecom_stable.model.TCallState

internal class SetInactiveChannelAction(
    private val callId: String,
    private val callControlScope: CallControlScope,
    private val service: TelecomVoipService,
) : suspend (Unit) -> Unit {
    /**
     * The Unit argument carries nothing; only the arrival of the request matters.
     */
    override suspend fun invoke(unit: Unit) {
        Log.i("TelecomStable_Service", "[$callId] Action: setInactiveChannel received")
        service.executeControlAction(
            callId = callId,
            action = SetInactiveAction(callControlScope),
            targetState = TCallState.INACTIVE,
        )
    }
}
