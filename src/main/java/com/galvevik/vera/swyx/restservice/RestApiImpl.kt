/*
 * Wraps the Retrofit `RestApi` and turns its calls into the results the app uses. `login` maps an
 * HTTP response or a thrown exception to a single `LoginState`, and on success stores the token in
 * `sessionManager`. Most other calls take an `AccessToken`, build a "Bearer" header from it and
 * return the raw `Response` or `Call`; they return null when the token has no `userId`. The
 * client-certificate and SIP methods read the stored token from `sessionManager` themselves, so
 * they only work after a token has been set. The Entra path runs `getLoginMethod` first and then
 * `acquireLoginToken`, which resolves the user and exchanges the token. Failures are mostly logged
 * and turned into null, false or error values, and several methods rethrow `CancellationException`
 * so coroutine cancellation still propagates.
 */
package com.galvevik.vera.swyx.restservice

import android.util.Log
import com.galvevik.vera.swyx.connectivity.RestConnector
import com.galvevik.vera.swyx.entity.data.ChatConfigurationDto
import com.galvevik.vera.swyx.entity.data.GroupsDto
import com.galvevik.vera.swyx.entity.data.NumbersDto
import com.galvevik.vera.swyx.entity.data.PresenceConfigurationDto
import com.galvevik.vera.swyx.entity.data.SwyxContactsPresenceListDTO
import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.entity.model.AccessToken
import com.galvevik.vera.swyx.entity.model.CallForwardingSettings
import com.galvevik.vera.swyx.entity.model.CompanyContactsList
import com.galvevik.vera.swyx.entity.model.Credentials
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.entity.model.PasswordResetRequest
import com.galvevik.vera.swyx.entity.model.PasswordResetResult
import com.galvevik.vera.swyx.entity.model.RecentCall
import com.galvevik.vera.swyx.entity.model.ServiceVersionResponse
import com.galvevik.vera.swyx.entity.model.SwyxFavorite
import com.galvevik.vera.swyx.entity.model.TenantFederationInfo
import com.galvevik.vera.swyx.entity.model.TenantInfo
import com.galvevik.vera.swyx.entity.model.VoiceMessage
import com.galvevik.vera.swyx.entity.model.isSsoAvailable
import com.galvevik.vera.swyx.login.LoginState
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.TenantInformationValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.awaitResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Implements `RestConnector` on top of `restApi`; `sessionManager` holds the current access token
 * and SIP register token that some methods read and write.
 */
class RestApiImpl(private val restApi: RestApi,
                  internal val sessionManager: SessionManager
) : RestConnector {

    /**
     * Log tag taken from the simple class name, so it changes if the class is renamed.
     */
    private val TAG = RestApiImpl::class.java.simpleName

    /**
     * Filled by `String.format` with the access token value; a token "abc" gives the header
     * "Bearer abc".
     */
    private val BEARER_AUTH_FORMAT = "Bearer %s"
    /**
     * These keywords are compared against lowercased server text, so they must stay lowercase to
     * match.
     */
    private val PASS_EXPIRED_KEYWORD = "passwordexpired"
    /**
     * Checked against both the status message and the error body in `mapLoginErrorResponse`.
     */
    private val BAD_PASS_KEYWORDS = arrayOf("authenticationfailed", "unauthorized", "username or password is incorrect")
    /**
     * Plain substrings, so any message that merely contains "server" or "port" matches.
     */
    private val BAD_PORT_SERVER_NAME_KEYWORDS = arrayOf("port", "server")

    companion object {
        // Value of `result` in a password reset response that counts as success; any other value
        // is treated as a rejection.
        private const val PASSWORD_RESET_SUCCESS_RESULT = 1

        // One of the two strings `getLoginMethod` returns; callers compare against these
        // constants.
        const val LOGIN_METHOD_SSO = "sso"
        const val LOGIN_METHOD_PASSWORD = "password"
    }

    /**
     * Returns a flow that emits exactly one `LoginState`. Server errors go through
     * `mapLoginErrorResponse`, and thrown exceptions are classified here by their message text.
     */
    override suspend fun login(credentials: Credentials, connectTimeout: Int, readTimeout: Int, writeTimeout: Int, resetTokenOnFailure: Boolean): Flow<LoginState> {
        return try {
            // The three timeouts are passed per request rather than taken from a shared client
            // setting.
            val response = restApi.getAccessToken(credentials.getAuthCredentials(), connectTimeout, readTimeout, writeTimeout)
            if (response.isSuccessful) {
                // A successful response with an empty body still yields OK, but no token is
                // stored.
                response.body()?.let { sessionManager.setAccessToken(it) }
                flowOf(LoginState.OK)
            } else {
                // Clears the stored token only when the caller asks for it, so a failed re-login
                // can keep the previous session.
                if (resetTokenOnFailure) {
                    sessionManager.resetAccessToken()
                }
                mapLoginErrorResponse(response)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            Log.w(TAG, "login() failed", e)
            // Joins the messages of the exception and its whole cause chain into one lowercase
            // string, with a null message becoming empty. For example, a wrapper with message
            // "Connect" around a cause saying "Timeout" gives "connect | timeout", which falls
            // into the server/port branch.
            val lowErrorMsg = generateSequence(e) { it.cause }
                .joinToString(" | ") { it.message ?: "" }
                .lowercase(Locale.getDefault())

            if (resetTokenOnFailure) {
                sessionManager.resetAccessToken()
            }

            // The credential checks run first, so a message that contains both "401" and "server"
            // maps to BAD_PASSWORD.
            if (lowErrorMsg.contains("401")
                || lowErrorMsg.contains("authentication failed")
                || lowErrorMsg.contains("username or password is incorrect")
                || lowErrorMsg.contains("unauthorized")
            ) {
                flowOf(LoginState.BAD_PASSWORD)
            }
            else if (lowErrorMsg.contains("unknownhost")
                || generateSequence(e) { it.cause }.any { it is UnknownHostException }
                || lowErrorMsg.contains("failed to connect")
                || lowErrorMsg.contains("timeout")
                || lowErrorMsg.contains("port")
                || lowErrorMsg.contains("server")
            ) {
                flowOf(LoginState.BAD_SERVERNAME_OR_PORT)
            }
            else {
                flowOf(LoginState.LOGIN_REFUSED)
            }
        }
    }

    /**
     * Classifies a non-successful login response: status codes are checked first, then keywords in
     * the status message and the error body.
     */
    private fun mapLoginErrorResponse(response: Response<AccessToken>): Flow<LoginState> {
        val errorCode = response.code()
        val lowResponseMsg = response.message().lowercase(Locale.getDefault())
        // `string()` consumes the error body, so it is read only here; a missing body becomes ""
        // and matches no keyword.
        val lowErrorMsg = response.errorBody()?.string()?.lowercase(Locale.getDefault()).orEmpty()

        Log.d(TAG, "login() failed. code=$errorCode")
        // Both texts pass through `redact` so that password values are masked in the log.
        Log.d(TAG, "lowResponseMsg: ${redact(lowResponseMsg)}")
        Log.d(TAG, "lowErrorMsg: ${redact(lowErrorMsg)}")

        // Branches are checked in order. A 403 whose body contains "PasswordExpired" lowercases to
        // "passwordexpired" and yields BAD_PASSWORD. A 500 with the message "Internal Server
        // Error" contains "server" and yields BAD_SERVERNAME_OR_PORT.
        return when {
            errorCode == HttpURLConnection.HTTP_UNAUTHORIZED -> flowOf(LoginState.BAD_PASSWORD)
            errorCode == HttpURLConnection.HTTP_NOT_FOUND -> flowOf(LoginState.BAD_SERVERNAME_OR_PORT)

            lowResponseMsg.contains(PASS_EXPIRED_KEYWORD)
                || lowErrorMsg.contains(PASS_EXPIRED_KEYWORD) -> flowOf(LoginState.BAD_PASSWORD)

            BAD_PASS_KEYWORDS.any { lowResponseMsg.contains(it) }
                || BAD_PASS_KEYWORDS.any { lowErrorMsg.contains(it) } -> flowOf(LoginState.BAD_PASSWORD)

            BAD_PORT_SERVER_NAME_KEYWORDS.any { lowResponseMsg.contains(it) }
                || BAD_PORT_SERVER_NAME_KEYWORDS.any { lowErrorMsg.contains(it) } -> flowOf(LoginState.BAD_SERVERNAME_OR_PORT)

            else -> flowOf(LoginState.LOGIN_REFUSED)
        }
    }

    /**
     * Returns null without any request when the refresh token is null or blank. Otherwise it sends
     * the refresh token together with the current access token as the bearer header.
     */
    suspend fun refreshAccessToken(accessToken: AccessToken): Response<AccessToken>? =
        accessToken.refreshToken?.takeIf { it.isNotBlank() }?.let { refreshToken ->
            val authHeader = String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)
            restApi.getRefreshToken(refreshToken, authHeader)
        }

    /**
     * Downloads the user's client certificate as raw bytes. It returns null when the pass code,
     * the stored token or a positive `userId` is missing, when the call fails, or when the body is
     * empty.
     */
    override suspend fun getClientCertificate(
        certPassCode: String?
    ): ByteArray? {
        Log.d(TAG, "getClientCertificate()")
        if (certPassCode.isNullOrBlank()) {
            Log.w(TAG, "getClientCertificate failed: pass code is missing")
            return null
        }

        val token = sessionManager.getAccessToken() ?: run {
            Log.w(TAG, "getClientCertificate failed: access token is missing")
            return null
        }

        val userId = token.userId ?: run {
            Log.w(TAG, "getClientCertificate failed: userId is missing")
            return null
        }
        // A `userId` of zero or below is treated the same as a missing one.
        if (userId <= 0) {
            Log.w(TAG, "getClientCertificate failed: userId is missing")
            return null
        }

        return try {
            val response = restApi.getClientCertificate(
                userId = userId,
                certPassCode = certPassCode,
                authHeaderVal = String.format(BEARER_AUTH_FORMAT, token.accessToken)
            )
            if (!response.isSuccessful) {
                Log.w(TAG, "getClientCertificate failed: code=${response.code()} message=${response.message()}")
                return null
            }
            // Reads the whole body into memory; a null body gives null.
            response.body()?.bytes()
        } catch (e: IOException) {
            Log.e(TAG, "getClientCertificate network failure", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "getClientCertificate unexpected failure", e)
            null
        }
    }

    /**
     * Asks the server about a certificate thumbprint and returns its boolean answer. Missing
     * input, an unsuccessful response or any exception all yield false.
     */
    suspend fun getCheckClientCertificate(
        certThumbprint: String?
    ): Boolean {
        Log.d(TAG, "getCheckClientCertificate()")
        if (certThumbprint.isNullOrBlank()) return false

        val token = sessionManager.getAccessToken() ?: return false
        val userId = token.userId ?: return false
        if (userId <= 0) return false

        return try {
            val call = restApi.getCheckClientCertificate(
                userId = userId,
                certThumbprint = certThumbprint,
                authHeaderVal = String.format(BEARER_AUTH_FORMAT, token.accessToken)
            )
            // The endpoint returns a Retrofit `Call`, so `awaitResponse` is used to suspend until
            // it completes.
            val response = call.awaitResponse()

            if (!response.isSuccessful) {
                Log.w(TAG, "getCheckClientCertificate failed: code=${response.code()} message=${response.message()}")
                return false
            }

            // A successful response with an empty body counts as false.
            response.body() ?: false
        } catch (e: Exception) {
            Log.e(TAG, "getCheckClientCertificate failed", e)
            false
        }
    }

    /**
     * Fetches a SIP register token for the stored user and hands it to `sessionManager`. The flow
     * emits false on every early exit or failure.
     */
    override suspend fun getSipCredentials(): Flow<Boolean> {
        Log.d(TAG, "getSipCredentials()")
        return try {
            val token = sessionManager.getAccessToken() ?: run {
                Log.w(TAG, "getSipCredentials failed: access token is missing")
                return flowOf(false)
            }
            val userId = token.userId
            if (userId == null || userId <= 0) {
                Log.w(TAG, "getSipCredentials failed: userId is missing")
                return flowOf(false)
            }
            // A token value made only of whitespace is rejected before any request is sent.
            if (token.accessToken?.isBlank() == true) {
                Log.w(TAG, "getSipCredentials failed: token value is empty")
                return flowOf(false)
            }

            val response = restApi.getSipRegisterToken(
                userId = userId,
                authHeaderVal = String.format(BEARER_AUTH_FORMAT, token.accessToken)
            )
            if (!response.isSuccessful) {
                Log.w(TAG, "getSipCredentials failed: code=${response.code()} message=${response.message()}")
                return flowOf(false)
            }

            val body = response.body() ?: run {
                Log.w(TAG, "getSipCredentials failed: response body is empty")
                return flowOf(false)
            }
            // Emits whatever `setSipRegisterToken` returns, so the success value is decided by
            // `sessionManager`.
            flowOf(sessionManager.setSipRegisterToken(body))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: IOException) {
            Log.e(TAG, "getSipCredentials network failure", e)
            flowOf(false)
        } catch (e: Exception) {
            Log.e(TAG, "getSipCredentials unexpected failure", e)
            flowOf(false)
        }
    }

    /**
     * Returns the parsed body; Retrofit gives null for a non-2xx response, so an error status also
     * yields null. Exceptions are not caught.
     */
    override suspend fun getTenantInfo(user: String) : TenantInfo? {
        val response = restApi.getTenantInfo(user)
        return response.body()
    }

    /**
     * The tenant of the server as a whole ("*"); a missing tenant or one without an id throws.
     */
    suspend fun getTenantInformation(): TenantInfo {
        // "*" is passed as the user in order to ask for the server-wide tenant.
        val tenantInfo = getTenantInfo("*")
        TenantInformationValidator().validateTenantInformation(tenantInfo)
        // If validation ever let a null through, the `!!` operator would throw a
        // `NullPointerException` here.
        return tenantInfo!!
    }

    /**
     * [LOGIN_METHOD_SSO] when the server's federation info offers SSO, otherwise
     * [LOGIN_METHOD_PASSWORD].
     */
    suspend fun getLoginMethod(): String =
        if (getTenantFederationInfo()?.isSsoAvailable() == true) LOGIN_METHOD_SSO else LOGIN_METHOD_PASSWORD

    /**
     * Exchanges an Entra access token for the SwyxWare user name and token (user/me, then
     * user/{id}/accesstoken), within [swyxServerRequestTimeout] milliseconds.
     */
    suspend fun acquireLoginToken(accessToken: String, swyxServerRequestTimeout: Int): LoginToken =
        withTimeout(swyxServerRequestTimeout.toLong()) {
            // Both steps run inside `withTimeout`, which throws `TimeoutCancellationException`
            // when the combined time exceeds the limit.
            val profile = getCurrentUserFromEntraToken(accessToken)
            // A missing profile or a `loginUserId` of zero or below aborts the sign-in with an
            // `IOException`.
            val userId = profile?.loginUserId?.takeIf { it > 0 }
                ?: throw IOException("SwyxServer did not resolve the user of the Entra token")
            // Switched to `Dispatchers.IO` because the exchange uses the blocking `execute()`.
            val token = withContext(Dispatchers.IO) { getSwyxWareTokenFromEntraToken(userId, accessToken) }
            // A failed exchange leaves `token` null rather than throwing, so callers must check
            // it.
            LoginToken(profile.name, token)
        }

    /**
     * Both fields are nullable: `username` comes from the profile name and `token` from the
     * exchange.
     */
    data class LoginToken(val username: String?, val token: String?)

    /**
     * Returns null and logs on a non-success status. Exceptions from the call are not caught here,
     * so they reach callers such as `getLoginMethod`.
     */
    suspend fun getTenantFederationInfo(): TenantFederationInfo? {
        val response = restApi.getTenantFederationInfo()
        if (response.isSuccessful) {
            return response.body()
        }
        Log.w(TAG, "getTenantFederationInfo failed: ${response.code()} ${response.message()}")
        return null
    }

    /**
     * Blocking call through `execute()`, so it must not run on the main thread. It returns null on
     * any failure, an error status or a blank body.
     */
    fun getSwyxWareTokenFromEntraToken(
        userId: Int,
        entraAccessToken: String
    ): String? {
        return try {
            val response = restApi.getSwyxWareTokenFromEntraToken(
                authorization = "Bearer $entraAccessToken",
                userId = userId
            ).execute()

            // Both bodies are read up front so they can be logged; each `string()` can be read
            // only once.
            val successBody = response.body()?.string()
            val errorBody = response.errorBody()?.string()

            Log.d(TAG, "getSwyxWareTokenFromEntraToken code=${response.code()}")
            Log.d(TAG, "getSwyxWareTokenFromEntraToken successBody length=${successBody?.length}")
            Log.d(TAG, "getSwyxWareTokenFromEntraToken errorBody=$errorBody")

            // Non-success returns null only after the error body has been logged.
            if (!response.isSuccessful) {
                return null
            }

            // The token may be sent as a quoted JSON string; strip the quotes.
            successBody
                ?.takeIf { it.isNotBlank() }
                ?.trim('"')
        } catch (e: Exception) {
            Log.w(TAG, "getSwyxWareTokenFromEntraToken failed", e)
            null
        }
    }

    /**
     * Returns null, and sends no request, when the token has no `userId`.
     */
    suspend fun getRecentCalls(accessToken: AccessToken): Response<List<RecentCall>>? =
        accessToken.userId?.let { userId ->
            restApi.getRecentCalls(userId, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken))
        }

    /**
     * Returns the `Call` without running it; the caller must execute or enqueue it.
     */
    suspend fun deleteRecentCall(accessToken: AccessToken, callId: Int): Call<Void>? =
        accessToken.userId?.let { userId ->
            restApi.deleteRecentCall(userId, callId, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken))
        }

    /**
     * Needs no `userId`; only the bearer header and the timestamp are sent.
     */
    suspend fun getContactList(timestamp: Long, accessToken: AccessToken): Response<CompanyContactsList> {

        val authHeader = String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)
        return restApi.getPhonebookContacts(timestamp, authHeader)
    }

    /**
     * The paging values and the search text are forwarded to the server unchanged.
     */
    suspend fun getEmployeeList(paginationIndex: Long, paginationCount : Long, search : String, accessToken: AccessToken): Response<List<EmployeeContact>> {

        val authHeader = String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)
        return restApi.getEmployeeList(paginationIndex, paginationCount, search, authHeader)
    }


    /**
     * Needs only the bearer header, so it never returns null.
     */
    suspend fun getPresenceForEmployees(accessToken: AccessToken, timestamp : Long): Response<SwyxContactsPresenceListDTO> {

        val authHeader = String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)
        return restApi.getPresenceForEmployees(timestamp, authHeader)
    }

    /**
     * Sent without an authorization header.
     */
    suspend fun getServerVersion(): Response<ServiceVersionResponse> = restApi.getServiceVersion()


    /**
     * Returns null when the token has no `userId`; otherwise it returns the server response
     * unchanged.
     */
    suspend fun getUserProfile(accessToken: AccessToken): Response<SwyxProfileDTO>? {
        return accessToken.userId?.let {
            restApi.getUserProfile(
                it,
                String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)
            )
        }
    }

    /**
     * Two separate try blocks are used. The first covers the request and rethrows cancellation;
     * the second covers reading the response. Both kinds of failure give null.
     */
    suspend fun getCurrentUserFromEntraToken(entraAccessToken: String): SwyxProfileDTO? {
        val response = try {
            restApi.getCurrentUser(String.format(BEARER_AUTH_FORMAT, entraAccessToken))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.w(TAG, "getCurrentUserFromEntraToken failed", e)
            return null
        }

        return try {
            Log.d(TAG, "getCurrentUserFromEntraToken code=${response.code()}")
            if (response.isSuccessful) {
                response.body()
            } else {
                Log.w(TAG, "getCurrentUserFromEntraToken failed: ${response.code()} ${response.message()}")
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "getCurrentUserFromEntraToken failed", e)
            null
        }
    }

    /**
     * Uses the same filter as `acquireLoginToken`, so an id of zero or below gives null.
     */
    suspend fun getUserIdFromEntraToken(entraAccessToken: String): Int? {
        return getCurrentUserFromEntraToken(entraAccessToken)
            ?.loginUserId
            ?.takeIf { it > 0 }
    }

    /**
     * Maps the reset attempt to a single `PasswordResetResult`; outside cancellation, every
     * failure becomes an `Error` with a readable message.
     */
    suspend fun createUserPasswordResetRequest(email: String): PasswordResetResult {
        return try {
            val response = restApi.createUserPasswordResetRequest(
                PasswordResetRequest(userEmailAddress = email.trim())
            )
            val body = response.body()

            // On a non-success status, `body` is null, so the logged result is null.
            Log.d(TAG, "createUserPasswordResetRequest code=${response.code()}, result=${body?.result}")

            // Checks run in order: error status, empty body, result code, then rejection. For
            // example, result 0 with a blank detail gives "Password reset request was rejected".
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()?.string().orEmpty()
                Log.w(TAG, "createUserPasswordResetRequest failed: code=${response.code()}, body=${redact(errorBody)}")
                // The HTTP status message is used as the fallback unless it is blank.
                val fallbackDetail = response.message().ifBlank { "Password reset request failed" }
                PasswordResetResult.Error(extractPasswordResetError(errorBody, fallbackDetail))
            } else if (body == null) {
                PasswordResetResult.Error("Empty password reset response")
            } else if (body.result == PASSWORD_RESET_SUCCESS_RESULT) {
                PasswordResetResult.Success(detail = body.detail)
            } else {
                PasswordResetResult.Error(body.detail?.ifBlank { null } ?: "Password reset request was rejected")
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e(TAG, "createUserPasswordResetRequest failed", e)
            // A blank or missing exception message falls back to a fixed text.
            PasswordResetResult.Error(e.message?.ifBlank { null } ?: "Password reset request failed")
        }
    }

    /**
     * Pulls a readable message from a JSON error body. It tries "Detail", "detail", "Message" and
     * "message" in that order, because `optString` returns "" for a missing key. For example,
     * {"message":"Unknown user"} gives "Unknown user", while a non-JSON body makes the
     * `JSONObject` constructor throw and returns `fallback`.
     */
    private fun extractPasswordResetError(errorBody: String, fallback: String): String {
        if (errorBody.isBlank()) return fallback

        return try {
            JSONObject(errorBody)
                .optString("Detail")
                .ifBlank { JSONObject(errorBody).optString("detail") }
                .ifBlank { JSONObject(errorBody).optString("Message") }
                .ifBlank { JSONObject(errorBody).optString("message") }
                .ifBlank { fallback }
        } catch (e: Exception) {
            fallback
        }
    }

    /**
     * Returns null when the token has no `userId`.
     */
    suspend fun getUserProfileNumbers(accessToken: AccessToken): Response<List<NumbersDto>>? {
        return accessToken.userId?.let { userId ->
            restApi.getUserProfileNumbers(
                userId,
                String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)
            )
        }
    }

    /**
     * Returns null when the token has no `userId`.
     */
    suspend fun getUserGroups(accessToken: AccessToken): Response<List<GroupsDto>>? {
        return accessToken.userId?.let { userId ->
            restApi.getUserGroups(
                userId,
                String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)
            )
        }
    }

    /**
     * The `userId` is passed in by the caller rather than read from the token, so this never
     * returns null.
     */
    suspend fun getPresenceConfiguration(userId: Int, accessToken: AccessToken): Response<PresenceConfigurationDto> =
        restApi.getPresenceConfiguration(userId, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken))

    /**
     * Returns null, with no request sent, when the token has no `userId`.
     */
    suspend fun updatePresenceConfiguration(accessToken: AccessToken, presenceConfiguration: PresenceConfigurationDto): Response<ResponseBody>? =
        accessToken.userId?.let { restApi.updatePresenceConfiguration(it, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken), presenceConfiguration) }

    /**
     * Addressed by file id alone, so no `userId` is needed.
     */
    suspend fun getFile(accessToken: AccessToken, fileId: String): Response<ResponseBody> =
        restApi.getFile(fileId, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken))

    /**
     * The image body is passed to the server unchanged; this returns null when the token has no
     * `userId`.
     */
    suspend fun updateImage(accessToken: AccessToken, image: RequestBody): Response<String>? =
        accessToken.userId?.let { restApi.updateImage(it, image, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)) }

    /**
     * Addressed by file id alone, so it never returns null.
     */
    suspend fun deleteImage(accessToken: AccessToken, fileId: String): Response<String> =
        restApi.deleteImage(fileId, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken))

    /**
     * Returns null when the token has no `userId`.
     */
    suspend fun getAllVoiceMessages(accessToken: AccessToken): Response<List<VoiceMessage>>? =
        accessToken.userId?.let {
            // The user id and the bearer header are the only inputs.
            restApi.getAllVoiceMessages(
                it,
                String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)
            )
        }

    /**
     * Calls `getAllFavorites` on the API; returns null when the token has no `userId`.
     */
    suspend fun getFavorites(accessToken: AccessToken): Response<List<SwyxFavorite>>? =
        accessToken.userId?.let { restApi.getAllFavorites(it, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)) }

    /**
     * Sends the whole favorites list in one request.
     */
    suspend fun putFavorites(accessToken: AccessToken, favorites: List<SwyxFavorite>): Response<ResponseBody>? =
        accessToken.userId?.let { restApi.putFavorites(it, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken), favorites) }

    /**
     * Returns null when the token has no `userId`.
     */
    suspend fun deleteFavorite(accessToken: AccessToken, favoriteId: Int): Response<ResponseBody>? =
        accessToken.userId?.let  { restApi.deleteFavorite(it, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken), favoriteId) }

    /**
     * Returns an unexecuted `Call`, like `deleteRecentCall`.
     */
    suspend fun deleteVoiceMessage(accessToken: AccessToken, callId: Int): Call<Void>? =
        accessToken.userId?.let { restApi.deleteVoiceMessage(it, callId, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)) }

    /**
     * Sends the `viewed` flag for one message, identified by `callId`.
     */
    suspend fun setVoiceMessageViewed(accessToken: AccessToken, callId: Int, viewed: Boolean): Response<ResponseBody>? =
        accessToken.userId?.let { restApi.setVoiceMessageViewed(it, callId, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken), viewed) }

    /**
     * Returns an unexecuted `Call`; the caller reads the audio from its `ResponseBody`.
     */
    suspend fun downloadVoiceMessage(accessToken: AccessToken, callId: Int): Call<ResponseBody>? =
        accessToken.userId?.let { restApi.downloadVoiceMessage(it, callId, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)) }

    /**
     * Returns null when the token has no `userId`.
     */
    suspend fun getForwardingConfiguration(accessToken: AccessToken): Response<CallForwardingSettings>? =
        accessToken.userId?.let { restApi.getForwardingConfiguration(it, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)) }

    /**
     * Maps onto `putForwardingConfiguration` on the API.
     */
    suspend fun setForwardingConfiguration(accessToken: AccessToken, configuration: CallForwardingSettings): Response<ResponseBody>? =
        accessToken.userId?.let { restApi.putForwardingConfiguration(it, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken), configuration) }

    /**
     * Maps onto `putChatConfiguration` on the API.
     */
    suspend fun setChatConfiguration(accessToken: AccessToken, configuration: ChatConfigurationDto): Response<ResponseBody>? =
        accessToken.userId?.let { restApi.putChatConfiguration(it, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken), configuration) }

    /**
     * Returns null when the token has no `userId`.
     */
    suspend fun getChatConfiguration(accessToken: AccessToken): Response<ChatConfigurationDto>? =
        accessToken.userId?.let { restApi.getChatConfiguration(it, String.format(BEARER_AUTH_FORMAT, accessToken.accessToken)) }

    /**
     * Masks password values in both JSON and form form before logging. {"password": "secret"}
     * becomes {"password": "***"}, and "user=a&password=x&b=1" becomes "user=a&password=***&b=1".
     */
    private fun redact(message: String): String {
        return message
            .replace(Regex("""(?i)("password"\s*:\s*")[^"]*(")"""), "$1***$2")
            .replace(Regex("""(?i)(password=)[^&]*"""), "$1***")
    }
}
