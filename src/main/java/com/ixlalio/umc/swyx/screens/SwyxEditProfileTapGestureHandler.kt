/*
 * Installs press detection on a pointer input scope, so any press on the area hides the keyboard
 * and clears focus through SwyxEditProfileClearFocusGesture.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

suspend fun PointerInputScope.SwyxEditProfileTapGestureHandler(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager
) {
    // onPress fires at the start of every press, before detectTapGestures decides between a tap,
    // double tap or long press. Focus therefore clears even for presses that never complete as
    // taps.
    detectTapGestures(onPress = { offset ->
        SwyxEditProfileClearFocusGesture(
            keyboardController = keyboardController,
            focusManager = focusManager,
            offset = offset
        )
    })
}
