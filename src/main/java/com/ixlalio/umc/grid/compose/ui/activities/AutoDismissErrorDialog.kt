package com.ixlalio.umc.grid.compose.ui.activities

import com.ixlalio.umc.utils.ErrorManager
import kotlinx.coroutines.delay

internal suspend fun autoDismissErrorDialog(activity: ColigoMainActivity, message: ErrorManager.Message) {
    if (!message.autoDismiss) return
    // Waits three seconds without blocking the thread; messages without autoDismiss return
    // immediately.
    delay(3000)
    // Only clear the dialog if it still shows this same message
    if (activity.errorDialogMessage === message) {
        activity.errorDialogMessage = null
    }
}
