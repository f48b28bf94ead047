/*
 * Compresses a captured bitmap into the preview file, replacing any earlier preview file, and
 * updates the shared Compose flags for cropping and capturing.
 */
package com.ixlalio.umc.camera

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galvevik.vera.R
import com.ixlalio.umc.utils.common.Logger
import kotlinx.coroutines.CancellationException
import java.io.File

internal suspend fun cropCapturedImage(
    context: Context,
    capturedBitmap: Bitmap,
    previewFile: MutableState<File?>,
    isCropping: MutableState<Boolean>,
    isCapturing: MutableState<Boolean>
) {
    try {
        val compressed = ChatImageCompressor.compressBitmap(context, capturedBitmap)
        val current = previewFile.value
        // The old preview is deleted only when it is a different file, so a compressor that
        // returns the same path does not lose the new image.
        if (current != null && current.absolutePath != compressed.absolutePath) {
            current.delete()
        }
        previewFile.value = compressed
        isCropping.value = false
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a crop failure.
        throw e
    } catch (e: Exception) {
        Logger.e("Camera crop failed", e)
        Toast.makeText(context, R.string.camera_capture_crop_error, Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, failure and cancellation, so the bitmap is always recycled and
        // capturing is unblocked; after a failure isCropping stays true.
        capturedBitmap.recycle()
        isCapturing.value = false
    }
}
