/*
 * Restores a stored caller ID override only when no call is active, then passes the result to
 * CallerIdResetTask. A null callState counts as no active call.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.calls.CallState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CallStateRefresher(
    private val callState: CallState?,
    private val activity: ColigoMainActivity
) {
    suspend fun run() {
        // The stored caller ID override is only restored when no call is active.
        val model = if (callState != null && callState.calls.isNotEmpty()) null else DataStoreManager.getObjectSync(
            "reach_caller_id_key",
            ReachOverridesModel::class.java
        )
        // The DataStore read above runs on the caller's dispatcher. Only the reset task runs on
        // the main dispatcher.
        withContext(Dispatchers.Main) {
            CallerIdResetTask(activity, callState, model).run()
        }
    }
}
