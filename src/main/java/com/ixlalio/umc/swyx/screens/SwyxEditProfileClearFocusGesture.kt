/*
 * On a press, hides the software keyboard when a controller is present and then clears focus, so
 * no text field stays active. The null-safe call still lets focus clear when the controller is
 * null.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun PressGestureScope.SwyxEditProfileClearFocusGesture(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    offset: Offset
) {
    keyboardController?.hide()
    focusManager.clearFocus()
}
