package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max
import kotlin.math.min

internal class ColigoSettingsLinkingFragmentWizardPageGesture(
    private val currentPage: MutableState<Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A pan to the right goes back one page, any other pan goes forward; pages stay within 0..2.
        detectTransformGestures {
            // This runs for every movement update, so one long drag can step through several
            // pages. A pinch with pan.x of 0 counts as forward.
            _, pan, _, _ -> currentPage.value = when { pan.x > 0f -> max(0, currentPage.value - 1); else -> min(2, currentPage.value + 1) }
        }
    }
}
