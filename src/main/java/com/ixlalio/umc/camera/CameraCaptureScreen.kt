/*
 * Runs a capture flow that picks one of three views from two shared states: the live camera while
 * previewFile is null, the crop view while isCropping is set, and otherwise a preview of the
 * captured file. The live view binds CameraX use cases once the PreviewView lays out, and it
 * rebinds whenever the lens facing changes. The shutter either saves a JPEG to a cache temp file
 * or starts and stops a recording to an MP4, and a success writes that file into previewFile,
 * which recomposes into the preview. The crop view works on a decoded bitmap in the coordinates of
 * the fitted on-screen image, using the geometry helpers at the end. Values read from camera,
 * gesture and display callbacks sit in AtomicReferences, while values that drive recomposition are
 * MutableStates passed down from the top.
 */
package com.ixlalio.umc.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.net.Uri
import android.view.GestureDetector
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.IconButton
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Camera surface for a photo or a video: live preview with tap to focus and lens switch, capture,
 * then a preview of the result with retake, crop and rotate (photos) and confirm.
 */
@Composable
fun CameraCaptureScreen(
    lifecycleOwner: LifecycleOwner,
    mode: CameraCaptureMode,
    defaultLens: CameraLens,
    onCaptured: (File) -> Unit,
    onCancel: () -> Unit,
) {
    // A non-null value is the captured file awaiting review, and any callback that sets it
    // switches the whole screen out of the live camera.
    val previewFile = remember { mutableStateOf<File?>(null) }
    val isCropping = remember { mutableStateOf(false) }
    // Guards the shutter against a second photo while a save or crop is still running; the shutter
    // and the crop confirm are what set it true.
    val isCapturing = remember { mutableStateOf(false) }
    // The remember call has no key, so only the first defaultLens counts, and later changes come
    // only from the switch button.
    val lens = remember { mutableStateOf(defaultLens) }
    val file = previewFile.value
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The branch order means a null file always shows the live camera, whatever isCropping
        // holds.
        when {
            file == null -> LiveCamera(lifecycleOwner, mode, lens, previewFile, isCapturing, onCancel)
            isCropping.value -> CropView(file, previewFile, isCropping, isCapturing)
            else -> CapturedPreview(
                file = file,
                mode = mode,
                lifecycleOwner = lifecycleOwner,
                onRetake = {
                    file.delete()
                    previewFile.value = null
                },
                onCrop = { isCropping.value = true },
                onConfirm = { onCaptured(file) },
                onCancel = onCancel,
            )
        }
    }
}

/**
 * Owns the CameraX session: a lens-keyed effect binds the use cases into boundRef, and the
 * tap-focus, rotation listener and shutter all read boundRef and do nothing until a bind has
 * stored a value there.
 */
@SuppressLint("ClickableViewAccessibility")
@Composable
private fun LiveCamera(
    lifecycleOwner: LifecycleOwner,
    mode: CameraCaptureMode,
    lens: MutableState<CameraLens>,
    previewFile: MutableState<File?>,
    isCapturing: MutableState<Boolean>,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val previewView = remember { PreviewView(context) }
    // Holds the current bind result, so reads from touch, display and camera callbacks always see
    // the latest lens without recomposing.
    val boundRef = remember { AtomicReference<BoundCapture?>(null) }
    val recordingRef = remember { AtomicReference<Recording?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val switchAvailable = remember { mutableStateOf(false) }
    // Focus is a no-op until a bound camera exists, and the view's own metering point factory maps
    // the tap's view pixels to sensor coordinates.
    val tapFocusRef = remember {
        AtomicReference<(PreviewView, Float, Float) -> Unit> { view, x, y ->
            val camera = boundRef.get()?.camera ?: return@AtomicReference
            val point = view.meteringPointFactory.createPoint(x, y)
            camera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
        }
    }
    // Any lens value other than FRONT maps to the back camera.
    val lensFacing = if (lens.value == CameraLens.FRONT) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK

    // Keyed on lensFacing, so a lens switch disposes this effect, with its own disposed flag and
    // provider reference, and runs a fresh bind for the new lens.
    DisposableEffect(lensFacing) {
        val disposed = Ref.BooleanRef()
        val cameraRef = AtomicReference<androidx.camera.core.Camera?>(null)
        val cameraProvider = Ref.ObjectRef<ProcessCameraProvider?>()
        previewView.addOnLayoutChangeListener(
            DoOnLayoutListener(
                disposed,
                ProcessCameraProvider.getInstance(context),
                ContextCompat.getMainExecutor(context),
                cameraProvider,
                lifecycleOwner,
                previewView,
                lensFacing,
                mode,
                Quality.HD,
                boundRef,
                { bound -> cameraRef.set(bound.camera) },
                { available -> switchAvailable.value = available },
                context
            )
        )
        // A layout change listener fires only on a layout pass, so this forces one even when the
        // view is already laid out.
        previewView.requestLayout()
        onDispose(BindCameraDisposableEffect(disposed, cameraRef, boundRef, cameraProvider)::dispose)
    }
    DisposableEffect(Unit) {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val listener = DisplayRotationListener(boundRef, previewView)
        displayManager.registerDisplayListener(listener, null)
        onDispose(DisplayListenerDisposable(displayManager, listener)::dispose)
    }
    // Keyed on lifecycleOwner so the observer is moved if the owner changes.
    DisposableEffect(lifecycleOwner) {
        // A recording is stopped when the screen goes to the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) recordingRef.getAndSet(null)?.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose(RecordingDisposableEffect(lifecycleOwner, observer, recordingRef)::dispose)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory hands back the remembered PreviewView, so the same view, and with it the
        // same surface provider, survives recomposition.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                val detector = GestureDetector(it, TapFocusGestureListener(tapFocusRef, previewView))
                previewView.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
                previewView
            }
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(8.dp)
        ) {
            IconButton(onClick = onCancel, content = ComposableSingletonsCameraCaptureScreenKt.captureCloseIcon)
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            // Switching lens rekeys the bind effect, which unbinds everything, so the button is
            // hidden for as long as a recording runs.
            if (switchAvailable.value && !isRecording.value) {
                IconButton(
                    onClick = { lens.value = if (lens.value == CameraLens.FRONT) CameraLens.REAR else CameraLens.FRONT },
                    content = ComposableSingletonsCameraCaptureScreenKt.switchCameraIcon
                )
            }
        }
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(24.dp)
                .size(72.dp)
                .clip(CircleShape)
                .border(4.dp, Color.White, CircleShape)
                .padding(8.dp)
                .clip(CircleShape)
                .background(if (isRecording.value || mode == CameraCaptureMode.VIDEO) Color.Red else Color.White)
                .pointerInput(mode) {
                    detectTapGestures {
                        if (isCapturing.value) return@detectTapGestures
                        // Taps before the first bind finishes are ignored.
                        val bound = boundRef.get() ?: return@detectTapGestures
                        if (mode == CameraCaptureMode.PHOTO) {
                            // A video-mode bind has no ImageCapture, so the photo path stops here
                            // in that case.
                            val imageCapture = bound.imageCapture ?: return@detectTapGestures
                            isCapturing.value = true
                            // Each shot gets its own uniquely named file in the app cache, so a
                            // retake never overwrites a file still being shown.
                            val rawFile = File.createTempFile("capture_", ".jpg", context.cacheDir)
                            imageCapture.takePicture(
                                ImageCapture.OutputFileOptions.Builder(rawFile).build(),
                                ContextCompat.getMainExecutor(context),
                                ImageSaveCallback(scope, context, rawFile, previewFile, isCapturing)
                            )
                        } else {
                            toggleRecording(context, bound, recordingRef, isRecording, previewFile)
                        }
                    }
                }
        )
    }
}

/**
 * One entry point both starts and stops a recording; audio is enabled with the permission lint
 * suppressed, so the caller must already hold the audio permission.
 */
@SuppressLint("MissingPermission")
private fun toggleRecording(
    context: Context,
    bound: BoundCapture,
    recordingRef: AtomicReference<Recording?>,
    isRecording: MutableState<Boolean>,
    previewFile: MutableState<File?>,
) {
    // Taking the recording out and clearing the slot in one step means this tap and the ON_STOP
    // observer can never both stop the same recording.
    val running = recordingRef.getAndSet(null)
    if (running != null) {
        running.stop()
        // isRecording stays true after a stop until the Finalize event arrives and clears it.
        return
    }
    val videoCapture = bound.videoCapture ?: return
    val outFile = File.createTempFile("video_", ".mp4", context.cacheDir)
    val recording = videoCapture.output
        .prepareRecording(context, FileOutputOptions.Builder(outFile).build())
        .withAudioEnabled()
        .start(ContextCompat.getMainExecutor(context)) { event ->
            if (event is VideoRecordEvent.Finalize) {
                isRecording.value = false
                // After a failed finalize the partial file is removed and previewFile is left
                // alone, so the live camera stays up.
                if (!event.hasError()) {
                    previewFile.value = outFile
                } else {
                    outFile.delete()
                }
            }
        }
    // Stored only after start returns, so until then a second tap finds no running recording and
    // would start another.
    recordingRef.set(recording)
    isRecording.value = true
}

/**
 * Shows the captured file, looping the video or fitting the photo, with retake, crop for photos
 * only, confirm and cancel.
 */
@Composable
private fun CapturedPreview(
    file: File,
    mode: CameraCaptureMode,
    lifecycleOwner: LifecycleOwner,
    onRetake: () -> Unit,
    onCrop: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    Box(modifier = Modifier.fillMaxSize()) {
        if (mode == CameraCaptureMode.VIDEO) {
            // A new player is built per file; it loops with REPEAT_MODE_ONE and starts at once.
            val player = remember(file) {
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                    repeatMode = ExoPlayer.REPEAT_MODE_ONE
                    prepare()
                    play()
                }
            }
            // Pauses playback when the lifecycle reaches ON_PAUSE.
            DisposableEffect(player) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_PAUSE) player.pause()
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose(PlayerObserverDisposable(lifecycleOwner, observer, player)::dispose)
            }
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { android.view.SurfaceView(it).also { view -> player.setVideoSurfaceView(view) } }
            )
        } else {
            // Decoded once per file; a null result draws no image, but the buttons still show, so
            // the user can retake.
            val bitmap = remember(file) { decodeCapturedBitmap(file) }
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        IconButton(
            onClick = onCancel,
            modifier = Modifier
                .statusBarsPadding()
                .padding(8.dp),
            content = ComposableSingletonsCameraCaptureScreenKt.previewCloseIcon
        )
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onRetake, content = ComposableSingletonsCameraCaptureScreenKt.retakeText)
            if (mode == CameraCaptureMode.PHOTO) {
                TextButton(onClick = onCrop, content = ComposableSingletonsCameraCaptureScreenKt.cropText)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            IconButton(onClick = onConfirm, content = ComposableSingletonsCameraCaptureScreenKt.confirmIcon)
        }
    }
}

/**
 * Edits the captured photo in place on screen, where a rotation replaces the working bitmap and a
 * confirm hands a cropped bitmap back to become the new previewFile.
 */
@Composable
private fun CropView(
    file: File,
    previewFile: MutableState<File?>,
    isCropping: MutableState<Boolean>,
    isCapturing: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bitmap = remember(file) { mutableStateOf(decodeCapturedBitmap(file)) }
    val cropRect = remember { mutableStateOf<Rect?>(null) }
    // Mirrors cropRect so that code running outside composition, such as the drag handler, reads
    // the latest rectangle.
    val cropRectRef = remember { AtomicReference<Rect?>(null) }
    // The fitted image's bounds inside the padded box, in box pixels, and the space in which the
    // crop rectangle lives.
    val displayed = remember { mutableStateOf(Rect.Zero) }
    val applying = remember { mutableStateOf(false) }
    val source = bitmap.value
    // If the file can't be decoded, crop mode is left from an effect instead of by writing state
    // during composition, and nothing else is drawn.
    if (source == null) {
        LaunchedEffect(Unit) { isCropping.value = false }
        return
    }
    // Every change goes to both the drawn state and the mirror ref, so the two never drift apart.
    val onCropRectChange: (Rect) -> Unit = {
        cropRect.value = it
        cropRectRef.set(it)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 64.dp)
                .onSizeChanged { size ->
                    val shown = fittedRect(source, Size(size.width.toFloat(), size.height.toFloat()))
                    displayed.value = shown
                    reportDisplayedRect({ displayed.value = it }, shown, cropRect.value, onCropRectChange)
                }
                .pointerInput(
                    displayed.value,
                    applying.value,
                    cropDragHandler(!applying.value, cropRectRef, displayed.value, onCropRectChange)
                )
        ) {
            Image(
                bitmap = source.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
            )
            // The overlay fills the same box as the image, so the rectangle's coordinates are
            // drawn without any conversion.
            Canvas(modifier = Modifier.fillMaxSize()) {
                cropRect.value?.let { rect ->
                    drawRect(Color.White, topLeft = rect.topLeft, size = rect.size, style = Stroke(width = 2.dp.toPx()))
                }
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = { isCropping.value = false }, content = ComposableSingletonsCameraCaptureScreenKt.cancelCropText)
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            // A rotation runs in the background with the buttons disabled; cropRectRef is cleared
            // at once, while cropRect itself is passed to rotateCapturedBitmap.
            IconButton(
                enabled = !applying.value,
                onClick = {
                    applying.value = true
                    scope.launch { rotateCapturedBitmap(context, source, bitmap, cropRect, applying) }
                    cropRectRef.set(null)
                },
                content = ComposableSingletonsCameraCaptureScreenKt.rotateIcon
            )
            // Confirm does nothing without a rectangle; otherwise it blocks both buttons and the
            // shutter guard, then launches the crop.
            IconButton(
                enabled = !applying.value,
                onClick = {
                    val crop = cropRect.value ?: return@IconButton
                    applying.value = true
                    isCapturing.value = true
                    scope.launch {
                        cropCapturedBitmap(
                            { cropped -> scope.launch { cropCapturedImage(context, cropped, previewFile, isCropping, isCapturing) } },
                            context,
                            source,
                            displayed.value,
                            crop,
                            applying
                        )
                    }
                },
                content = ComposableSingletonsCameraCaptureScreenKt.confirmIcon
            )
        }
    }
}

/**
 * Binds preview and, by mode, image or video capture for the lens to the lifecycle. A failed bind
 * gives a BoundCapture whose camera is null.
 */
internal fun bindCameraUseCases(
    provider: ProcessCameraProvider,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    lensFacing: Int,
    mode: CameraCaptureMode,
    requestedVideoQuality: Quality,
): BoundCapture {
    // A view that isn't yet attached has no display, so the rotation falls back to ROTATION_0.
    val rotation = previewView.display?.rotation ?: android.view.Surface.ROTATION_0
    val preview = Preview.Builder().setTargetRotation(rotation).build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }
    val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
    return try {
        // Everything bound before is released first, so after a lens or mode change only this
        // call's use cases stay bound.
        provider.unbindAll()
        if (mode == CameraCaptureMode.PHOTO) {
            val imageCapture = ImageCapture.Builder().setTargetRotation(rotation).build()
            val camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
            BoundCapture(camera, preview, imageCapture, null)
        } else {
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(requestedVideoQuality))
                .build()
            val videoCapture = VideoCapture.withOutput(recorder)
            videoCapture.targetRotation = rotation
            val camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, videoCapture)
            // Only the video branch records the requested quality in its result.
            BoundCapture(camera, preview, null, videoCapture, requestedVideoQuality)
        }
    } catch (e: Exception) {
        BoundCapture(null, null, null, null)
    }
}

/**
 * Keeps the use cases' target rotation in step with the display after a rotation.
 */
internal fun syncBoundCapture(boundRef: AtomicReference<BoundCapture?>, previewView: PreviewView) {
    // Does nothing before the first bind or while the view is detached from a display.
    val bound = boundRef.get() ?: return
    val rotation = previewView.display?.rotation ?: return
    bound.preview?.targetRotation = rotation
    bound.imageCapture?.targetRotation = rotation
    bound.videoCapture?.targetRotation = rotation
}

/**
 * Crops the part of the source under the crop rectangle, both given in the coordinates of the
 * displayed image.
 */
internal fun cropBitmap(source: Bitmap, displayed: Rect, crop: Rect): Bitmap {
    // Source width is an Int and displayed width a Float, so this divides as floats; the width
    // ratio serves both axes because fittedRect keeps the bitmap's aspect ratio. Example: 4000
    // over 1080 gives about 3.704.
    val scale = source.width / displayed.width
    // Example: crop.left 100 on displayed.left 0 gives 370, and the clamp keeps at least one pixel
    // column to the right.
    val left = ((crop.left - displayed.left) * scale).toInt().coerceIn(0, source.width - 1)
    val top = ((crop.top - displayed.top) * scale).toInt().coerceIn(0, source.height - 1)
    val width = (crop.width * scale).toInt().coerceIn(1, source.width - left)
    // Width and height are clamped to at least 1 and to what remains after the offset, so
    // createBitmap never reads past the source edge.
    val height = (crop.height * scale).toInt().coerceIn(1, source.height - top)
    return Bitmap.createBitmap(source, left, top, width, height)
}

internal fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
    // The rotation is about the origin, and createBitmap with a matrix sizes the result to the
    // rotated bounds, so 90 degrees turns 4000x3000 into 3000x4000, smoothed by the filter flag.
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
}

/**
 * Moves the rectangle by the drag, kept inside the bounds.
 */
internal fun translateRect(current: Rect, dx: Float, dy: Float, bounds: Rect): Rect {
    // coerceIn throws when its upper limit is below its lower one, so coerceAtLeast pins a
    // rectangle wider than the bounds to the left edge. Example: bounds 0 to 1080, width 400, left
    // 900 plus 50 clamps to 680.
    val left = (current.left + dx).coerceIn(bounds.left, (bounds.right - current.width).coerceAtLeast(bounds.left))
    val top = (current.top + dy).coerceIn(bounds.top, (bounds.bottom - current.height).coerceAtLeast(bounds.top))
    return Rect(Offset(left, top), current.size)
}

/**
 * The rectangle shrunk on every side by the fraction of its width and height.
 */
internal fun insetRect(rect: Rect, fraction: Float): Rect {
    // Example: fraction 0.1 on a 1080x810 rect at 0,395 insets it by 108 and 81, giving 108,476 to
    // 972,1124.
    val dx = rect.width * fraction
    val dy = rect.height * fraction
    return Rect(rect.left + dx, rect.top + dy, rect.right - dx, rect.bottom - dy)
}

/**
 * Where a bitmap shown with ContentScale.Fit lands in a box of the given size.
 */
private fun fittedRect(bitmap: Bitmap, box: Size): Rect {
    // The smaller ratio makes the image fit on both axes, and the leftover space is split evenly
    // so the image is centred.
    val scale = minOf(box.width / bitmap.width, box.height / bitmap.height)
    val width = bitmap.width * scale
    val height = bitmap.height * scale
    val left = (box.width - width) / 2
    val top = (box.height - height) / 2
    return Rect(left, top, left + width, top + height)
}
