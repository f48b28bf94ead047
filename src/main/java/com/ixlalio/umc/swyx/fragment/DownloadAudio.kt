/*
 * Plays the voicemail for one call on the contact details screen, reusing a local WAV file when
 * one exists and downloading it otherwise. A download is enqueued with Retrofit and returns at
 * once. Its success callback reads the whole body on a background coroutine tied to the fragment's
 * lifecycle, writes it to "<callID>.wav" and hands that file's URI to the fragment's media view
 * model.
 */
package com.ixlalio.umc.swyx.fragment

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umca.App
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal suspend fun downloadAudio(
    context: Context,
    callID: Int,
    fragment: SwyxContactDetailsFragment
) {
    try {
        // The lookup passes the call ID and "wav" separately, while the write below passes
        // "${callID}.wav" as one name. For call 42 that is "42" with "wav" here and "42.wav"
        // there.
        if (FileUtils.fileExists(context, callID.toString(), "wav")) {
            val audioUri = Uri.fromFile(
                FileUtils.getFileById(
                    context,
                    callID.toString(),
                    "wav"
                )
            )
            fragment.mediaViewModel.loadAudioFromUrl(audioUri.toString())
        } else {

            // A missing access token or a missing connector ends the call silently, with nothing
            // played and nothing logged.
            val accessToken = SessionManager(App.appContext).getAccessToken() ?: return

            if (SwyxLoginManager.restConnector == null) return

            // Enqueue returns before the response arrives, so the surrounding try/catch covers
            // only the setup; exceptions thrown inside the callbacks are not caught by it.
            SwyxLoginManager.restConnector!!.downloadVoiceMessage(accessToken, callID)

                ?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {

                        // Write the downloaded audio to a local file off the main thread, then play it
                        fragment.lifecycleScope.launch(Dispatchers.Default) {
                            // The body is null for an unsuccessful HTTP response, so createFile
                            // then receives null bytes instead of audio.
                            val responseStream = response.body()?.byteStream()

                            Log.i(fragment.tag, "Stream is ava ${responseStream != null}")

                            val fileCreated = FileUtils.createFile(
                                context,
                                "${callID}.wav",
                                responseStream?.use { it.readBytes() }
                            )
                            if (fileCreated != null) {

                                val audioUri = Uri.fromFile(fileCreated)

                                fragment.mediaViewModel.loadAudioFromUrl(
                                    audioUri.toString()
                                )
                            }

                        }

                    }

                    // A network failure is only logged; nothing is shown to the user.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Log.i(fragment.tag, "onFailure")
                        Log.e(fragment.tag, t.message.toString())

                    }

                })

        }
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the caller's coroutine still stops instead of the
        // cancellation being swallowed as an error.
        if (throwable is CancellationException) throw throwable
        throwable.printStackTrace()
        Logger.e("Voicemail download error: ${throwable}")
    }
}
