/*
 * Handles the Retrofit result of a voicemail download. A successful, non-empty body is written to
 * a file named after the id, and that file's URI is handed to the view model for playback. HTTP
 * errors, a failed file creation and exceptions are only logged, so playback does not start.
 */
package com.ixlalio.umc.media_player

import android.content.Context
import android.net.Uri
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.ixlalio.umc.utils.common.Logger
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Stores a downloaded portal voicemail as "<id>.mp3", the name VoicemailDownloadTask looks for,
 * and plays it.
 */
internal class VoicemailDownloadCallback(
    private val model: MediaPlayerViewModel,
    private val context: Context,
    private val id: String,
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            Logger.e("Voicemail download failed for id: $id, code ${response.code()}")
            return
        }
        try {
            // readBytes loads the whole recording into memory before writing; use closes the
            // stream even when writing throws.
            val file = body.byteStream().use { FileUtils.createFile(context, "$id.mp3", it.readBytes()) }
            if (file != null) {
                model.loadAudioFromUrl(Uri.fromFile(file).toString())
            } else {
                Logger.e("Voicemail file creation failed for id: $id")
            }
        } catch (e: Exception) {
            Logger.e("Voicemail processing error: ${e.message}")
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Logger.e("Voicemail download error: ${t.message}")
    }
}
