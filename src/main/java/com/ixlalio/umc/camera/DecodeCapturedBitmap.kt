/*
 * Decodes a captured image file into a bitmap.
 */
package com.ixlalio.umc.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal fun decodeCapturedBitmap(file: File): Bitmap? {
    // BitmapFactory returns null when the file cannot be decoded.
    return BitmapFactory.decodeFile(file.absolutePath)
}
