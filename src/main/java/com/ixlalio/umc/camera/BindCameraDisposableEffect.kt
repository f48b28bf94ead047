/*
 * Tears down a bound camera when its Compose effect leaves composition: it raises the shared
 * disposed flag, clears the camera and capture references, and unbinds all use cases if a provider
 * was loaded.
 */
package com.ixlalio.umc.camera

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

internal class BindCameraDisposableEffect(
    private val disposed: Ref.BooleanRef,
    private val cameraRef: AtomicReference<Camera?>,
    private val boundRef: AtomicReference<BoundCapture?>,
    private val cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        // Set before anything else so a provider-ready callback that runs later sees it and skips
        // binding.
        disposed.element = true
        cameraRef.set(null)
        boundRef.set(null)
        cameraProvider.element?.unbindAll()
    }
}
