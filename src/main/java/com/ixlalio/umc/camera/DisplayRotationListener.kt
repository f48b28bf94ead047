/*
 * Re-syncs the bound capture with the preview view whenever a display changes, such as on
 * rotation. Display add and remove events are ignored.
 */
package com.ixlalio.umc.camera

import android.hardware.display.DisplayManager
import androidx.camera.view.PreviewView
import java.util.concurrent.atomic.AtomicReference

internal class DisplayRotationListener(
    private val boundRef: AtomicReference<BoundCapture?>,
    private val previewView: PreviewView,
) : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
        // This syncs for every changed display id, not only the preview's display.
        syncBoundCapture(boundRef, previewView)
    }

    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit
}
