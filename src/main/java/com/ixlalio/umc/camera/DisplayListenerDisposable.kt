/*
 * Wraps a display listener as a Compose effect result, so that leaving the effect unregisters it
 * from the display manager.
 */
package com.ixlalio.umc.camera

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

internal class DisplayListenerDisposable(
    private val displayManager: DisplayManager,
    private val listener: DisplayManager.DisplayListener,
) : DisposableEffectResult {
    override fun dispose() {
        displayManager.unregisterDisplayListener(listener)
    }
}
