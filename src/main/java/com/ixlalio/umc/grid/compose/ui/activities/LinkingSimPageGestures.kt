package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class LinkingSimPageGestures(
    private val currentPage: MutableState<Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, _, _ ->
            val page = currentPage.value
            // A rightward pan goes back and anything else goes forward, kept within pages 0 to 2.
            // For example, page 2 panned left stays 2.
            val newPage = if (pan.x > 0) {
                maxOf(0, page - 1)
            } else {
                minOf(2, page + 1)
            }
            currentPage.value = newPage
        }
    }
}
