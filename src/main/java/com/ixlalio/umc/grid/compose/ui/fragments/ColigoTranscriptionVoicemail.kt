/*
 * Saves a downloaded voicemail as an .mp3 file named after its id on the IO dispatcher, then loads
 * the file URI into the media view model; any failure is logged instead of thrown.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Context
import android.net.Uri
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.ixlalio.umc.utils.common.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

internal suspend fun ColigoTranscriptionFragment.processVoicemail(
    id: String,
    responseBody: ResponseBody,
    context: Context,
) {
    try {
        val file =
            withContext(Dispatchers.IO) {
                // The whole body is read into memory before writing, and use closes the stream on
                // success or failure.
                responseBody.byteStream().use { inputStream ->
                    FileUtils.createFile(
                        context,
                        "$id.mp3",
                        inputStream.readBytes(),
                    )
                }
            }

        // A null file leaves the player untouched and is only logged.
        if (file != null) {
            val uriString = Uri.fromFile(file).toString()
            getMediaViewModel().loadAudioFromUrl(uriString)
        } else {
            Logger.e("Voicemail file creation failed for id: $id")
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        Logger.e("Voicemail processing error: ${e.message}")
    }
}
