/*
 * Login is the only call that opens a session: it posts the credentials to the companion baseUrl
 * and stores the returned tokens together with that URL. Every later call builds a new Retrofit
 * client at the stored URL, so a change to baseUrl after login only affects the next login. Each
 * call also reads the access token from DataStore again, so a refreshed token is picked up by the
 * very next call. Before any login the header is just "Bearer " with an empty token.
 */
package com.galvevik.vera.grid.portal

import com.galvevik.vera.grid.portal.model.GetVoicemailTranscriptResponse
import com.galvevik.vera.grid.portal.model.PortalLoginRequest
import com.galvevik.vera.grid.portal.model.PortalLoginResponse
import com.galvevik.vera.grid.portal.model.PortalRpcRequest
import com.galvevik.vera.grid.portal.model.PortalRpcResponse
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Client of the customer portal: an OAuth password grant at oauth/token gives the bearer token for the
 * JSON-RPC calls at jsonrpc (voicemail list, transcript, delete) and for the voicemail and call-recording audio
 * downloads.
 * The session (tokens, user and the base URL it was opened at) is kept in the encrypted DataStore, so
 * every instance shares it.
 */
class PortalRepository {

    /** The signed-in portal user; tokenId tells one login apart from the next. */
    data class PortalSession(
        val username: String?,
        val baseUrl: String?,
        val tokenId: Long,
        val accessToken: String?,
        val refreshToken: String?,
    )

    /**
     * The suspend calls return a Retrofit Response, so HTTP errors reach the caller as a status
     * rather than an exception; delete and both downloads return a Call that the caller still has
     * to execute or enqueue.
     */
    private interface PortalApi {
        /**
         * The body is typed Any so that login can post a PortalLoginRequest and refresh can post a
         * plain map; Gson serializes either one.
         */
        @POST("oauth/token")
        suspend fun token(@Body body: Any): Response<PortalLoginResponse>

        @POST("jsonrpc")
        suspend fun voicemailMessages(
            @Header("Authorization") authorization: String,
            @Body request: PortalRpcRequest<Map<String, String>>,
        ): Response<PortalRpcResponse<List<PortalVoicemailMessage>>>

        @POST("jsonrpc")
        suspend fun voicemailTranscript(
            @Header("Authorization") authorization: String,
            @Body request: PortalRpcRequest<Map<String, String>>,
        ): Response<GetVoicemailTranscriptResponse>

        @POST("jsonrpc")
        fun deleteVoicemailMessage(
            @Header("Authorization") authorization: String,
            @Body request: PortalRpcRequest<Map<String, String>>,
        ): Call<PortalRpcResponse<Any>>

        @GET("voicemail/{id}/audio")
        fun downloadVoicemail(
            @Header("Authorization") authorization: String,
            @Path("id") id: String,
        ): Call<ResponseBody>

        @GET("recording/{id}/audio")
        fun downloadCallRecording(
            @Header("Authorization") authorization: String,
            @Path("id") id: String,
        ): Call<ResponseBody>
    }

    /**
     * Retrofit requires the base URL to end in "/", which lets relative paths such as oauth/token
     * resolve under it.
     */
    private fun api(url: String): PortalApi = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PortalApi::class.java)

    /**
     * Falls back to the companion baseUrl when no session is stored or the session has no URL.
     */
    private fun sessionApi(): PortalApi = api(getPortalSession()?.baseUrl ?: baseUrl)

    private fun bearer(): String = "Bearer ${getPortalSession()?.accessToken.orEmpty()}"

    /**
     * Returns null when nothing is stored, when the stored string is blank, or when it does not
     * parse as a PortalSession.
     */
    fun getPortalSession(): PortalSession? =
        DataStoreManager.getEncryptedStringSync(SESSION_KEY, "")
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Gson().fromJson(it, PortalSession::class.java) }.getOrNull() }

    private fun saveSession(session: PortalSession) {
        DataStoreManager.putEncryptedStringSync(SESSION_KEY, Gson().toJson(session))
    }

    suspend fun login(username: String, password: String): Response<PortalLoginResponse> {
        // The URL is captured before the request, so the saved session records the host that
        // issued the token even if baseUrl changes while the call is suspended.
        val url = baseUrl
        val response = api(url).token(PortalLoginRequest(username = username, password = password))
        // A session is saved only on a successful response that has a body; tokenId is the current
        // time in milliseconds, so two logins made one second apart get ids that differ by 1000.
        response.body()?.takeIf { response.isSuccessful }?.let { body ->
            saveSession(PortalSession(username, url, System.currentTimeMillis(), body.accessToken, body.refreshToken))
        }
        return response
    }

    suspend fun refreshToken(): Response<PortalLoginResponse> {
        val session = getPortalSession()
        // With no session this sends an empty refresh token and, at the check below, saves
        // nothing.
        val response = sessionApi().token(
            mapOf("grant_type" to "refresh_token", "refresh_token" to session?.refreshToken.orEmpty())
        )
        val body = response.body()
        // copy keeps username, baseUrl and tokenId; if the server sends no new refresh token, the
        // old one is kept.
        if (session != null && response.isSuccessful && body != null) {
            saveSession(session.copy(accessToken = body.accessToken, refreshToken = body.refreshToken ?: session.refreshToken))
        }
        return response
    }

    suspend fun getVoicemailMessages(): Response<PortalRpcResponse<List<PortalVoicemailMessage>>> =
        sessionApi().voicemailMessages(bearer(), PortalRpcRequest(METHOD_VOICEMAIL_LIST, emptyMap()))

    suspend fun getVoicemailTranscript(id: String): Response<GetVoicemailTranscriptResponse> =
        sessionApi().voicemailTranscript(bearer(), PortalRpcRequest(METHOD_VOICEMAIL_TRANSCRIPT, mapOf("id" to id)))

    fun deleteVoicemailMessage(id: String): Call<PortalRpcResponse<Any>> =
        sessionApi().deleteVoicemailMessage(bearer(), PortalRpcRequest(METHOD_VOICEMAIL_DELETE, mapOf("id" to id)))

    fun downloadVoicemail(id: String): Call<ResponseBody> =
        sessionApi().downloadVoicemail(bearer(), id)

    fun downloadCallRecording(id: String): Call<ResponseBody> =
        sessionApi().downloadCallRecording(bearer(), id)

    companion object {
        /** The portal the login goes to; the tests' hosts file maps this name to 127.0.0.1. */
        @Volatile
        var baseUrl = "https://portal.example/"

        private const val SESSION_KEY = "portal_session"
        const val METHOD_VOICEMAIL_LIST = "voicemail.list"
        const val METHOD_VOICEMAIL_TRANSCRIPT = "voicemail.transcript"
        const val METHOD_VOICEMAIL_DELETE = "voicemail.delete"
    }
}
