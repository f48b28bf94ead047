/*
 * Writes a downloaded call recording to a .wav file named after its id on the IO dispatcher, then
 * loads that file's URI into the media view model for playback; any error is logged, not rethrown.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Context
import android.net.Uri
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.ixlalio.umc.utils.common.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

internal suspend fun ColigoTranscriptionFragment.processCallRecording(
    id: String,
    responseBody: ResponseBody,
    context: Context,
) {
    try {
        val file =
            withContext(Dispatchers.IO) {
                // use closes the stream whether reading succeeds or fails, and readBytes holds the
                // whole body in memory first.
                responseBody.byteStream().use { inputStream ->
                    FileUtils.createFile(
                        context,
                        "$id.wav",
                        inputStream.readBytes(),
                    )
                }
            }

        // A null file skips playback and only logs the id.
        if (file != null) {
            getMediaViewModel().loadAudioFromUrl(Uri.fromFile(file).toString())
        } else {
            Logger.e("Call recording file creation failed for id: $id")
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        Logger.e("Call recording processing error: ${e.message}")
    }
}
