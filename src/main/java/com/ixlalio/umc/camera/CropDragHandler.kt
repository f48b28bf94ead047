/*
 * Builds a pointer handler that moves the crop rectangle by each drag delta, passing the displayed
 * bounds to translateRect.
 */
package com.ixlalio.umc.camera

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import java.util.concurrent.atomic.AtomicReference

internal fun cropDragHandler(
    enabled: Boolean,
    cropRectRef: AtomicReference<Rect?>,
    displayed: Rect,
    onCropRectChange: (Rect) -> Unit,
): PointerInputEventHandler {
    return PointerInputEventHandler {
        if (enabled) {
            detectDragGestures { change, offset ->
                change.consume()
                // The shared reference holds the latest rect between drag events, and drags are
                // ignored until a rect exists.
                val current = cropRectRef.get() ?: return@detectDragGestures
                val moved = translateRect(current, offset.x, offset.y, displayed)
                // The reference is written before the callback, so the next delta builds on this
                // move even before recomposition.
                cropRectRef.set(moved)
                onCropRectChange(moved)
            }
        }
    }
}
