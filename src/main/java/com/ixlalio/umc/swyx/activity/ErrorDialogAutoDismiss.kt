/*
 * Clears an auto-dismissable error message from the activity after three seconds.
 */
package com.ixlalio.umc.swyx.activity

import com.ixlalio.umc.utils.ErrorManager
import kotlinx.coroutines.delay

internal class ErrorDialogAutoDismiss(
    private val error: ErrorManager.Message,
    private val activity: SwyxMainActivity
) {
    suspend fun run() {
        if (!error.autoDismiss) {
            return
        }
        delay(3000L)
        // Clears it only if that same message is still showing.
        if (activity.errorDialogMessage == error) {
            activity.errorDialogMessage = null
        }
    }
}
