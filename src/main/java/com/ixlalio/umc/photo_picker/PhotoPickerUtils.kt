/*
 * Copies the content behind a picked `Uri` into a file in the app's cache, and rotates image files
 * upright according to their EXIF orientation. `asTempFile` gets a name from `displayName`, which
 * asks the content provider first and then falls back to the last path segment. It turns that name
 * into a temp-file prefix and suffix, then streams the bytes on the IO dispatcher.
 * `correctImageOrientation` reads the EXIF tag, decodes and rotates the bitmap, and writes a JPEG
 * either over the source or to a cache file. It then resets the tag to normal.
 */
package com.ixlalio.umc.photo_picker

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

suspend fun Uri.asTempFile(context: Context, fallbackName: String = "picked_image") = withContext(Dispatchers.IO) {
    val contentResolver = context.contentResolver
    val displayName = displayName(context) ?: fallbackName

    // Requiring `dotIndex > 0` keeps a name with a leading dot, such as ".hidden", whole with no
    // extension. "photo.jpeg" splits into "photo" and ".jpeg".
    val dotIndex = displayName.lastIndexOf('.')
    val nameWithoutExtension = if (dotIndex > 0) {
        displayName.substring(0, dotIndex)
    } else {
        displayName
    }
    val extension = if (dotIndex > 0) {
        displayName.substring(dotIndex)
    } else {
        ""
    }

    // `createTempFile` rejects prefixes shorter than three characters, so the name is cut to 20
    // characters and then padded. For example, "ab" becomes "ab_".
    val safePrefix = nameWithoutExtension
        .take(20)
        .ifBlank { fallbackName }
        .padEnd(3, '_')

    // `createTempFile` inserts random characters between the prefix and the suffix, so picking the
    // same name twice gives two distinct files.
    val tempFile = File.createTempFile(
        safePrefix,
        extension.ifEmpty { ".tmp" },
        context.cacheDir
    )

    // If the stream can't be opened, this throws, and the empty temp file it already created is
    // removed from the cache first.
    try {
        contentResolver.openInputStream(this@asTempFile)?.use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        } ?: throw IOException("Cannot open input stream from URI")
    } catch (e: Exception) {
        tempFile.delete()
        throw e
    }

    tempFile
}

/**
 * For a content `Uri` whose query returns a row with the column, a blank or null provider name
 * returns null at once, without trying the path fallback.
 */
fun Uri.displayName(context: Context): String? {
    if (scheme == ContentResolver.SCHEME_CONTENT) {
        context.contentResolver.query(this, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && idx >= 0) {
                return c.getString(idx)?.takeIf { it.isNotBlank() }
            }
        }
    }
    // This is reached for non-content schemes, or when the query gives no cursor, no row or no
    // `DISPLAY_NAME` column.
    return lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
}


@Throws(IOException::class)
fun File.correctImageOrientation(
    ctx: Context,
    overwrite: Boolean = false,
    jpegQuality: Int = 90,
): File {
    val exif = ExifInterface(this)
    val orientationFlag = exif.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL,
    )

    // Only the three pure rotations are handled. Mirrored and transposed orientations fall to 0,
    // and the file is returned unchanged.
    val rotation = when (orientationFlag) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
    if (rotation == 0) return this

    // A file the platform cannot decode is returned untouched.
    val bmp = BitmapFactory.decodeFile(absolutePath) ?: return this
    val m = Matrix().apply { postRotate(rotation.toFloat()) }
    val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    bmp.recycle()

    // Without `overwrite`, the output goes to "orient_<name>.jpg" in the cache, so a later call
    // for a file with the same base name replaces it.
    val target: File = if (overwrite) this
    else File(ctx.cacheDir, "orient_${nameWithoutExtension}.jpg")

    FileOutputStream(target).use { out ->
        rotated.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
    }
    rotated.recycle()

    // The pixels are now upright, so the tag is set to 1 (normal). Otherwise viewers would apply
    // the rotation a second time.
    val outExif = ExifInterface(target)
    outExif.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
    outExif.saveAttributes()

    return target
}
