package com.galvevik.vera.swyx

import android.util.Log
import com.galvevik.vera.swyx.login.SwyxLoginManager
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Call history downloads of the signed-in user.
 */
object SwyxCallHistoryManager {

    private const val TAG = "SwyxCallHistoryManager"

    /**
     * [body] when the request succeeded, otherwise [error].
     */
    class Response(val body: ByteArray?, val error: Error) {
        val succeeded: Boolean
            get() = body != null
    }

    class Error(val httpCode: Int, val errorMessage: String?)

    /**
     * Downloads the recording of a call, the voice message the server keeps under its call id
     * (user/{id}/voicemessages/{callId}/download).
     */
    suspend fun getCallRecording(recordingId: Int): Response = withContext(Dispatchers.IO) {
        val restConnector = SwyxLoginManager.restConnector
        val accessToken = restConnector?.sessionManager?.getAccessToken()
        val call = if (restConnector != null && accessToken != null) {
            restConnector.downloadVoiceMessage(accessToken, recordingId)
        } else {
            null
        }
        if (call == null) {
            return@withContext Response(null, Error(HttpURLConnection.HTTP_UNAUTHORIZED, "Not logged in"))
        }
        val response = call.execute()
        if (response.isSuccessful) {
            Response(response.body()?.bytes() ?: ByteArray(0), Error(response.code(), null))
        } else {
            Log.w(TAG, "getCallRecording failed: code=${response.code()}")
            Response(null, Error(response.code(), response.message()))
        }
    }
}
