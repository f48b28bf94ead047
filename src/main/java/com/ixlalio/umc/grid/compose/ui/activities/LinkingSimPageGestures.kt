/*
 * Turns a horizontal pan into a single step of a shared page index kept within 0..2. A parallel
 * coroutine clears the handled flag on each new finger-down, so only the first pan event of a
 * gesture moves the page.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class LinkingSimPageGestures(
    private val currentPage: MutableState<Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var handled = false
        coroutineScope {
        launch {
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                handled = false
            }
        }
        detectTransformGestures { _, pan, _, _ ->
            if (handled) return@detectTransformGestures
            handled = true
            val page = currentPage.value
            // A positive pan.x steps back, so page 1 becomes 0 and 0 stays 0; otherwise it steps
            // forward, so 1 becomes 2 and 2 stays 2.
            val newPage = if (pan.x > 0) {
                maxOf(0, page - 1)
            } else {
                minOf(2, page + 1)
            }
            currentPage.value = newPage
        }
        }
    }
}
