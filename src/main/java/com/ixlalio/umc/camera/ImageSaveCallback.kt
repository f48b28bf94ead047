/*
 * Handles the outcome of an ImageCapture save to rawFile. On success it compresses the file in a
 * coroutine and publishes the result as the preview; on error it deletes the raw file and shows a
 * toast. Both paths clear isCapturing so another capture can start.
 */
package com.ixlalio.umc.camera

import android.content.Context
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import com.galvevik.vera.R
import com.ixlalio.umc.utils.common.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImageSaveCallback(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val rawFile: File,
    private val previewFile: MutableState<File?>,
    private val isCapturing: MutableState<Boolean>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // Compression runs in the given scope, and isCapturing stays true until it finishes.
        coroutineScope.launch {
            try {
                val compressed = ChatImageCompressor.compress(context, rawFile)
                previewFile.value = compressed
            } catch (e: Exception) {
                Logger.e("Camera capture compress failed", e)
                // Only the raw file is deleted on failure; the current preview file is left as it
                // was.
                rawFile.delete()
                Toast.makeText(context, R.string.camera_capture_error, Toast.LENGTH_SHORT).show()
            } finally {
                isCapturing.value = false
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        Logger.e("Camera capture failed", exception)
        rawFile.delete()
        isCapturing.value = false
        Toast.makeText(context, R.string.camera_capture_error, Toast.LENGTH_SHORT).show()
    }
}
