package com.galvevik.vera.grid.voicemail.util

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * Voicemail and recording audio kept in the app's files dir (voicemails/), by id and extension.
 */
object FileUtils {
    private const val TAG = "FileUtils"
    private const val DIR = "voicemails"

    private fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    fun getFileById(context: Context, id: String, extension: String = "mp3"): File =
        File(dir(context), "$id.$extension")

    fun fileExists(context: Context, id: String, extension: String = "mp3"): Boolean =
        getFileById(context, id, extension).let { it.exists() && it.length() > 0 }

    /** Writes the bytes under fileName; null when there are none or the write fails. */
    fun createFile(context: Context, fileName: String, bytes: ByteArray?): File? {
        if (bytes == null) return null
        return try {
            File(dir(context), fileName).apply { writeBytes(bytes) }
        } catch (e: Exception) {
            Log.e(TAG, "createFile failed for $fileName", e)
            null
        }
    }

    /** Offers the file to other apps through the app's FileProvider authority. */
    fun shareFile(file: File, context: Context, authority: String) {
        val uri = FileProvider.getUriForFile(context, authority, file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("audio/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
