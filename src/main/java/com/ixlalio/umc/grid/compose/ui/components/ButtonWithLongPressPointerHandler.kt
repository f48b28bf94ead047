/*
 * Detects taps, long presses and double taps on a pointer input, and reports each one through a
 * suspend callback launched on the given coroutine scope. Shared mutable states carry the gesture
 * between handlers. isPressed follows the finger, isLongPressed stops the tap callback after a
 * long press, and lastClickTimestamp holds the time of the last successful release.
 */
package com.ixlalio.umc.grid.compose.ui.components

import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ButtonWithLongPressPointerHandler(
    private val isLongPressed: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val onLongClick: suspend () -> Unit,
    private val isPressed: MutableState<Boolean>,
    private val lastClickTimestamp: MutableState<Long>,
    private val onDoubleClick: suspend () -> Unit,
    private val onClick: suspend () -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress =  { offset ->
                isLongPressed.value = true
                coroutineScope.launch { onLongClick() }
            },
            onPress = {
                isPressed.value = true

                val pressSuccessful = tryAwaitRelease()

                if (pressSuccessful) {
                    // The time is taken at release. For example, with releases at 1000 and 1200 ms
                    // and a 300 ms timeout, the gap of 200 fires onDoubleClick, and onTap can
                    // still fire for both taps.
                    val currentTimestamp = System.currentTimeMillis()

                    // A second release within the double-tap timeout counts as a double click
                    if (currentTimestamp - lastClickTimestamp.value <= ViewConfiguration.getDoubleTapTimeout()) {
                        coroutineScope.launch { onDoubleClick() }
                    }

                    lastClickTimestamp.value = currentTimestamp
                }

                if (isLongPressed.value) {
                    isLongPressed.value = false
                }
                isPressed.value = false
            },
            onTap = {
                if (!isLongPressed.value) {
                    // This is skipped while isLongPressed is still set by a long press.
                    coroutineScope.launch { onClick() }
                }
            }
        )
    }
}
