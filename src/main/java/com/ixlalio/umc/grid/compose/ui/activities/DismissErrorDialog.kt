/*
 * Hides an auto-dismissing error message after three seconds.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.ixlalio.umc.utils.ErrorManager
import kotlinx.coroutines.delay

internal suspend fun ColigoMessagesActivity.dismissErrorDialogAfterDelay(
    error: ErrorManager.Message,
) {
    if (!error.autoDismiss) return
    delay(3_000)
    // Identity check, so that a newer message shown in the meantime stays.
    if (errorDialogMessage === error) {
        errorDialogMessage = null
    }
}
