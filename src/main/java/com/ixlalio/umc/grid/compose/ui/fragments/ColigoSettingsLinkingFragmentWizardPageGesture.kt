package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max
import kotlin.math.min

internal class ColigoSettingsLinkingFragmentWizardPageGesture(
    private val currentPage: MutableState<Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A pan to the right goes back one page, a pan to the left goes forward; pages stay within 0..2.
        var dragX = 0f
        detectHorizontalDragGestures(
            onDragStart = { dragX = 0f },
            // The page changes once, when the horizontal drag ends.
            onDragEnd = { if (dragX > 0f) currentPage.value = max(0, currentPage.value - 1) else if (dragX < 0f) currentPage.value = min(2, currentPage.value + 1) }
        ) { _, dragAmount -> dragX += dragAmount }
    }
}
