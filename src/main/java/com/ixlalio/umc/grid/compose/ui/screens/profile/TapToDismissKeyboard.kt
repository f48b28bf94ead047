/*
 * Pointer handler that, on any press inside the modified element, hides the software keyboard and
 * clears focus, so text fields lose focus when the user taps.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

class TapToDismissKeyboard(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // onPress runs at touch-down, before tap detection finishes.
        detectTapGestures(
            onPress = {
                keyboardController?.hide()
                focusManager.clearFocus()
            }
        )
    }
}
