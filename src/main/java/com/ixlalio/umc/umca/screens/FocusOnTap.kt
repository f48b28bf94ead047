/*
 * Suspends within a pointer input block, requesting focus from the given FocusRequester on each
 * tap until that block's coroutine is cancelled.
 */
package com.ixlalio.umc.umca.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.focusOnTap(focusRequester: FocusRequester) {
    detectTapGestures(onTap = { _: Offset -> focusRequester.requestFocus() })
}
