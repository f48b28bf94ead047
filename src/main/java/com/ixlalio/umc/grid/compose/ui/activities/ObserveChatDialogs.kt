/*
 * Mirrors the shared alert-dialog controller into the activity: chat-scoped requests become the
 * activity's current dialog, and cancellations clear it when the ids match.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.ixlalio.umc.grid.compose.utils.AlertDialogController
import com.ixlalio.umc.grid.compose.utils.DialogScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.observeChatDialogs(activity: ColigoMessagesActivity) {
    // Each collector gets its own child coroutine, since collect suspends for as long as its flow
    // is active.
    launch {
        AlertDialogController.dialog.collect { request ->
            if (request.scope == DialogScope.CHAT) {
                activity.alertDialogRequest = request
            }
        }
    }
    launch {
        AlertDialogController.cancel.collect { id ->
            if (activity.alertDialogRequest?.id == id) {
                activity.alertDialogRequest = null
            }
        }
    }
}
