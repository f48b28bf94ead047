/*
 * Crops a captured bitmap on the IO dispatcher and passes the result to onCropped. On failure it
 * clears the applying flag, logs the error and shows a short toast.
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
internal suspend fun cropCapturedBitmap(
    onCropped: (Bitmap) -> Unit,
    context: Context,
    source: Bitmap,
    displayed: Rect,
    crop: Rect,
    applying: MutableState<Boolean>,
) {
    try {
        val cropped = withContext(Dispatchers.IO) {
            cropBitmap(source, displayed, crop)
        }
        onCropped(cropped)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of being reported as a
        // crop failure.
        throw error
    } catch (error: Exception) {
        // applying is reset only on this path, and success leaves it to the caller.
        applying.value = false
        Logger.e("Camera crop failed", error)
        Toast.makeText(
            context,
            R.string.camera_capture_crop_error,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
