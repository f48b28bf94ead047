package com.ixlalio.umc.grid.compose.ui.activities

import com.ixlalio.umc.grid.compose.utils.AlertDialogController
import com.ixlalio.umc.grid.compose.utils.DialogScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Observes AlertDialogController flows and updates alertDialogRequest state.
 *
 * - Collects requests from AlertDialogController.dialog
 * - Reacts ONLY if scope == DialogScope.MAIN
 * - Clears dialog ONLY when cancel(id) matches currently shown dialog
 */
internal fun CoroutineScope.observeDialogFlows(activity: ColigoMainActivity) {
    launch {
        AlertDialogController.dialog.collect { request ->
            if (request.scope == DialogScope.MAIN) {
                activity.alertDialogRequest = request
            }
        }
    }

    // Separate coroutine, so cancels are handled while dialog requests keep being collected.
    launch {
        AlertDialogController.cancel.collect { id ->
            val current = activity.alertDialogRequest
            // A stale id whose dialog was already replaced leaves the newer dialog showing.
            if (current?.id == id) {
                activity.alertDialogRequest = null
            }
        }
    }
}
