package com.ixlalio.umc.grid.compose.viewmodel

import android.util.Log
import com.ixlalio.umc.utils.common.Logger
import kotlin.coroutines.cancellation.CancellationException

/** Returns a voicemail's transcription text (null if unavailable). */
class TranscriptionTextFetch(
    private val voicemailID: Int,
    private val model: RecentViewModel
) {

    suspend fun run(): String? {
        Log.i(RecentViewModel.TAG, "getTranscriptionText:$voicemailID")
        return try {
            val response = model.portalRepo.getVoicemailTranscript(voicemailID.toString())
            // Null when body, result or text is missing. Any other exception than a cancellation
            // also gives null, so callers can't tell a failure from no transcript.
            response.body()?.result?.text
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.e("Get VM transcription response error: ${e.message}")
            null
        }
    }
}
