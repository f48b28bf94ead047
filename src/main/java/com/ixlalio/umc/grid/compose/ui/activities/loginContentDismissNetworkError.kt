/*
 * Clears the dismissed network error flag unconditionally by setting it to false.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.runtime.MutableState

suspend fun loginContentDismissNetworkError(dismissedNetworkError: MutableState<Boolean>) {
    dismissedNetworkError.value = false
}
