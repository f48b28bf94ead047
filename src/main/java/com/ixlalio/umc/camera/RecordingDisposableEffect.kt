/*
 * When its effect leaves composition, stops observing the lifecycle and stops any recording still
 * held in recordingRef.
 */
package com.ixlalio.umc.camera

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference

internal class RecordingDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recordingRef: AtomicReference<Recording?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Nothing is stopped when recordingRef holds null, for example when no recording was
        // started.
        recordingRef.get()?.stop()
    }
}
