/*
 * Wraps PortalRepository calls for voicemail access. Suspending portal calls become blocking ones
 * through runBlocking. Results are packed into VoicemailResult, whose error list is empty on
 * success. The voicemails property makes a fresh portal request on every read, and getVoiceMails
 * builds on it.
 */
package com.galvevik.vera.grid.voicemail.viewmodel

import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.portal.model.PortalLoginResponse
import com.galvevik.vera.grid.voicemail.model.VoicemailResponse
import com.galvevik.vera.grid.voicemail.model.VoicemailResult
import kotlinx.coroutines.runBlocking
import retrofit2.Response

/**
 * Voicemail access for the recents, login and Android Auto screens, through the portal. Every call
 * blocks, so it runs off the main thread.
 */
class VoicemailRepository {
    private val portal = PortalRepository()

    fun login(email: String, password: String): Response<PortalLoginResponse> =
        runBlocking { portal.login(email, password) }

    fun refreshToken(): Response<PortalLoginResponse> = runBlocking { portal.refreshToken() }

    /** Null when the list can't be had, for example when the token has run out. */
    val voicemails: ArrayList<VoicemailResponse>?
        get() = runBlocking {
            val response = portal.getVoicemailMessages()
            // takeIf drops the body of a response that was not successful. Any failed status
            // therefore yields null, the same as a missing body or a missing result.
            response.body()?.result?.takeIf { response.isSuccessful }?.mapTo(ArrayList()) { VoicemailResponse(it) }
        }

    /**
     * Each call reads voicemails again, so each call makes a new request. A null list becomes a
     * result with a null value and one error.
     */
    fun getVoiceMails(userId: String): VoicemailResult<List<VoicemailResponse>> =
        voicemails?.let { VoicemailResult(it) }
            ?: VoicemailResult(null, listOf("voicemails of $userId not available"))

    fun getVoicemailTranscription(userId: String, recordingId: String): VoicemailResult<String> =
        runBlocking {
            val response = portal.getVoicemailTranscript(recordingId)
            if (response.isSuccessful) {
                // A successful reply with no body or no text gives an empty string, not an error.
                VoicemailResult(response.body()?.result?.text.orEmpty())
            } else {
                VoicemailResult(null, listOf("transcript $recordingId of $userId: HTTP ${response.code()}"))
            }
        }

    /**
     * Deletes one id at a time and continues after a failed id. The value is Unit even when there
     * are errors, so callers must check isEmpty. An empty ids list gives no errors.
     */
    fun deleteVoicemail(userId: String, ids: List<String>): VoicemailResult<Unit> {
        val errors = ids.mapNotNull { id ->
            val response = portal.deleteVoicemailMessage(id).execute()
            if (response.isSuccessful) null else "voicemail $id of $userId: HTTP ${response.code()}"
        }
        return VoicemailResult(Unit, errors)
    }
}
