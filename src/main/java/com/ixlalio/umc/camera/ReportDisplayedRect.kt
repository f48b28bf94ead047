/*
 * Reports the displayed image rect to its listener.
 */
package com.ixlalio.umc.camera

import androidx.compose.ui.geometry.Rect

internal fun reportDisplayedRect(
    onDisplayedRect: (Rect) -> Unit,
    displayed: Rect,
    cropRect: Rect?,
    onCropRectChange: (Rect) -> Unit,
) {
    onDisplayedRect(displayed)
    // Seeds a default crop, inset by 0.08, only when none exists and the image is larger than 64
    // by 64.
    if (cropRect == null && displayed.width > 64 && displayed.height > 64) {
        onCropRectChange(insetRect(displayed, 0.08f))
    }
}
