/*
 * Allows a voicemail load retry only while attempt is below MAX_ATTEMPTS, and only after an
 * IOException or an HTTP 401 response.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import java.io.IOException
import java.net.HttpURLConnection

object VoicemailLoadRetryPolicy {
    const val MAX_ATTEMPTS = 2
    fun shouldRetryNetwork(attempt: Int, error: Throwable): Boolean =
        attempt < MAX_ATTEMPTS && error is IOException

    fun shouldRetryHttp(attempt: Int, httpCode: Int): Boolean =
        attempt < MAX_ATTEMPTS && httpCode == HttpURLConnection.HTTP_UNAUTHORIZED
}
