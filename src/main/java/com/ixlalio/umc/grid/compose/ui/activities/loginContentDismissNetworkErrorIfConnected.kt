/*
 * Resets the dismissed flag to false only when networkConnected is true, else leaves it as is.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.runtime.MutableState

suspend fun loginContentDismissNetworkErrorIfConnected(
    networkConnected: Boolean,
    dismissedNetworkError: MutableState<Boolean>,
) {
    if (networkConnected) {
        dismissedNetworkError.value = false
    }
}
