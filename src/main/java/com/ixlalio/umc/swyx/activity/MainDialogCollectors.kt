/*
 * Launches two collectors in the given scope that mirror AlertDialogController into the activity.
 * Dialog requests with MAIN scope are stored on the activity. A cancel clears the stored request
 * only when its id matches. Both collectors run as long as the scope stays active.
 */
package com.ixlalio.umc.swyx.activity

import com.ixlalio.umc.grid.compose.utils.AlertDialogController
import com.ixlalio.umc.grid.compose.utils.DialogScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainDialogCollectors(private val activity: SwyxMainActivity) {

    fun collectDialogs(scope: CoroutineScope) {
        scope.launch {
            AlertDialogController.dialog.collect { request ->
                if (request.scope == DialogScope.MAIN) {
                    activity.alertDialogRequest = request
                }
            }
        }

        scope.launch {
            AlertDialogController.cancel.collect { id ->
                if (activity.alertDialogRequest?.id == id) {
                    activity.alertDialogRequest = null
                }
            }
        }
    }
}
