/*
 * Waits for the preview view's first layout, then, once the camera provider future completes on
 * the main executor, calls bindCameraUseCases and publishes the result. The shared disposed flag,
 * set by the effect's dispose, is checked both before and after the provider loads, so nothing is
 * bound after teardown. The loaded provider is stored in the shared reference so dispose can
 * unbind it, and the bound capture is written to boundRef and passed to onCameraBound.
 */
package com.ixlalio.umc.camera

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import com.galvevik.vera.R
import com.ixlalio.umc.utils.common.Logger
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

internal class DoOnLayoutListener(
    private val disposed: Ref.BooleanRef,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val mainExecutor: Executor,
    private val cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val lensFacing: Int,
    private val mode: CameraCaptureMode,
    private val requestedVideoQuality: Quality,
    private val boundRef: AtomicReference<BoundCapture?>,
    private val onCameraBound: (BoundCapture) -> Unit,
    private val onSwitchAvailable: (Boolean) -> Unit,
    private val context: Context
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed first so binding runs only once, on the first layout pass, even though later
        // layouts would otherwise trigger this listener again.
        v.removeOnLayoutChangeListener(this)
        if (disposed.element) return
        cameraProviderFuture.addListener({
            // The effect may have been disposed while the provider was loading
            if (disposed.element) return@addListener
            // This listener runs only after the future has completed, so get returns without
            // waiting.
            val provider = cameraProviderFuture.get()
            cameraProvider.element = provider

            val bound = bindCameraUseCases(
                provider,
                lifecycleOwner,
                previewView,
                lensFacing,
                mode,
                requestedVideoQuality
            )
            boundRef.set(bound)
            onCameraBound(bound)
            // True only when both a back and a front camera exist; a front camera alone does not
            // enable switching.
            val hasFront =
                provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) &&
                    provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            onSwitchAvailable(hasFront)
            // A failed bind has still been stored in boundRef and passed to onCameraBound above;
            // here it is only logged and shown to the user.
            if (bound.camera == null) {
                Logger.e("Camera bind failed for lens=$lensFacing mode=$mode")
                Toast.makeText(context, R.string.camera_capture_bind_error, Toast.LENGTH_SHORT).show()
            }
        }, mainExecutor)
    }
}
