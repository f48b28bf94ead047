/*
 * Rotates a captured bitmap by 90 degrees on the IO dispatcher, stores the rotated bitmap and
 * clears the crop rect. Failures are logged and shown as a toast.
 */
package com.ixlalio.umc.camera

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.galvevik.vera.R
import com.ixlalio.umc.utils.common.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("TooGenericExceptionCaught")
internal suspend fun rotateCapturedBitmap(
    context: Context,
    source: Bitmap,
    bitmap: MutableState<Bitmap?>,
    cropRect: MutableState<Rect?>,
    applying: MutableState<Boolean>,
) {
    try {
        val rotated = withContext(Dispatchers.IO) {
            rotateBitmap(source, 90f)
        }
        bitmap.value = rotated
        // A null crop lets reportDisplayedRect seed a new inset crop that fits the rotated image.
        cropRect.value = null
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not treated as a rotate failure.
        throw error
    } catch (error: Exception) {
        Logger.e("Camera rotate failed", error)
        Toast.makeText(
            context,
            R.string.camera_capture_crop_error,
            Toast.LENGTH_SHORT,
        ).show()
    } finally {
        // The finally block clears applying on success, failure and cancellation alike.
        applying.value = false
    }
}
