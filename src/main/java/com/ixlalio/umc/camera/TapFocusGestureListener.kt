/*
 * Forwards each single tap on the preview, with its coordinates, to whichever focus callback the
 * reference holds at that moment.
 */
package com.ixlalio.umc.camera

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.camera.view.PreviewView
import java.util.concurrent.atomic.AtomicReference

internal class TapFocusGestureListener(
    private val tapFocusRef: AtomicReference<(PreviewView, Float, Float) -> Unit>,
    private val previewView: PreviewView,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapUp(event: MotionEvent): Boolean {
        tapFocusRef.get().invoke(previewView, event.x, event.y)
        // Returning true marks the tap as handled.
        return true
    }
}
