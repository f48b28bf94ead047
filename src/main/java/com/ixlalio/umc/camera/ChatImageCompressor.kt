/*
 * Prepares chat photos as JPEG files in the app cache, running on the IO dispatcher. compress
 * reads the file's EXIF orientation and returns the file untouched when nothing needs rotating and
 * it fits the size cap. Otherwise it decodes the file, bakes in the orientation, re-encodes it and
 * deletes the source. compressBitmap encodes an in-memory bitmap directly, and both share one
 * quality-stepping writer.
 */
package com.ixlalio.umc.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use

/**
 * Decode → apply EXIF
 * orientation → encode JPEG.
 */
object ChatImageCompressor {

    private const val JPEG_QUALITY = 90
    private const val JPEG_QUALITY_FLOOR = 60 // lowest quality tried before giving up on the size limit
    private const val MAX_FILE_BYTES = 50_000_000L // 50 MB

    /** @return the re-compressed file or the original [source] if passthrough applies. */
    suspend fun compress(context: Context, source: File): File = withContext(Dispatchers.IO) {
        val exifMatrix = readExifOrientationMatrix(source)
        // Passthrough: with no orientation to apply and a size within MAX_FILE_BYTES, the source
        // itself comes back, so callers cannot assume a new file.
        if (exifMatrix == null && source.length() <= MAX_FILE_BYTES) {
            return@withContext source
        }
        // BitmapFactory returns null when it cannot decode the file, and that is surfaced as an
        // IOException.
        val originalBitmap = BitmapFactory.decodeFile(source.absolutePath)
            ?: throw IOException("Unable to decode image")
        val oriented = if (exifMatrix != null) {
            // createBitmap can hand back the same instance, so the original is recycled only when
            // a new bitmap was made.
            Bitmap.createBitmap(
                originalBitmap, 0, 0,
                originalBitmap.width, originalBitmap.height,
                exifMatrix, true,
            ).also { if (it != originalBitmap) originalBitmap.recycle() }
        } else originalBitmap

        val outFile = File.createTempFile("chat_img_", ".jpg", context.cacheDir)
        try {
            writeJpegWithinSizeLimit(oriented, outFile)
        } finally {
            // The oriented bitmap is recycled even when writing throws.
            oriented.recycle()
        }
        // The source is deleted only after the new JPEG is written, so a failure above leaves it
        // in place.
        if (source.absolutePath != outFile.absolutePath) {
            source.delete()
        }
        outFile
    }

    /** Compress a `Bitmap` directly (no EXIF step — bitmaps lose orientation metadata). */
    suspend fun compressBitmap(context: Context, bitmap: Bitmap): File = withContext(Dispatchers.IO) {
        val outFile = File.createTempFile("chat_img_", ".jpg", context.cacheDir)
        // The caller keeps ownership of bitmap, which is not recycled here.
        writeJpegWithinSizeLimit(bitmap, outFile)
        outFile
    }

    /**
     * Quality steps through 90, 80, 70 and 60, and each pass overwrites outFile. A file still over
     * the limit at 60 is kept, so the cap is not guaranteed.
     */
    private fun writeJpegWithinSizeLimit(bitmap: Bitmap, outFile: File) {
        var quality = JPEG_QUALITY
        while (true) {
            FileOutputStream(outFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            if (outFile.length() <= MAX_FILE_BYTES || quality <= JPEG_QUALITY_FLOOR) return
            quality -= 10
        }
    }

    internal fun orientationMatrix(orientation: Int): Matrix? {
        val m = Matrix()
        when (orientation) {
            // A null result means no transform, which compress treats as eligible for passthrough.
            ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED -> return null
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            // Transpose rotates 90 degrees and then mirrors horizontally, and transverse does the
            // same with 270.
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            else -> return null
        }
        return m
    }

    private fun readExifOrientationMatrix(file: File): Matrix? {
        return try {
            val orientation = ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            orientationMatrix(orientation)
        } catch (_: IOException) {
            null
        }
    }
}
