/*
 * Shows a login error, falling back to "Login failed" when absent, and sets isAuthError if it
 * mentions username or password in any case.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.error.GridError

suspend fun handleLoginError(error: GridError?, activity: ColigoLoginActivity) {
    val errorMessage = error?.getErrorMessage() ?: "Login failed"
    activity.isAuthError.value = errorMessage.contains("username or password", ignoreCase = true)
    activity.viewModel.errorMessage.value = errorMessage
}
