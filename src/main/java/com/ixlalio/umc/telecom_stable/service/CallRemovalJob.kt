/*
 * Runs as a coroutine body that waits a fixed time, then removes one call from the service's
 * shared call list, cancels its controller job and clears its entries from the active-call and
 * pending-removal maps.
 */
package com.ixlalio.umc.telecom_stable.service

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Drops the call's data and controller once the removal delay has elapsed.
internal class CallRemovalJob(
    private val callId: String,
    private val service: TelecomVoipService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay can be cancelled, so cancelling this job during the wait leaves all of the call's
        // state untouched.
        delay(TelecomVoipService.CALL_REMOVE_DELAY)
        Log.i("TelecomStable_Service", "[$callId] Removing CallData after delay.")
        service._callDataList.update { currentList ->
            currentList.filter { it.callId != callId }
        }
        // The controller job is cancelled while its map entry still exists, because that entry is
        // the only way this code reaches the job.
        service.mActiveCalls[callId]?.job?.cancel("Call disconnected, cleaning up controller job")
        service.mActiveCalls.remove(callId)
        service.mDelayedRemovalJobs.remove(callId)
        Log.i("TelecomStable_Service", "[$callId] delayed removal job completed state=${service.logServiceState(callId)}")
    }
}
