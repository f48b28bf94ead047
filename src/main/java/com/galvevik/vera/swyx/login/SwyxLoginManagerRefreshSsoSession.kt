/*
 * Renews an SSO login without user interaction. It reads the stored Entra refresh token and the
 * cached SSO configuration, and posts a refresh_token grant to a token endpoint derived from the
 * cached authorization endpoint. It then exchanges the new Entra access token for a SwyxWare token
 * through a REST connector and stores the result. Finally it requires SIP credentials to be
 * fetched again. Every failure is logged and reported as false rather than thrown, except
 * cancellation, which propagates.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.entity.model.AccessToken
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.ServerNameTools
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Runs on Dispatchers.IO because the OkHttp call below is blocking. Returns true only when the
 * token exchange and the SIP credential refresh both succeed.
 */
internal suspend fun refreshSsoSession(
    context: Context,
    serverUrl: String
): Boolean = withContext(Dispatchers.IO) {
    val applicationContext = context.applicationContext
    val sessionManager = SessionManager(applicationContext)
    val refreshToken = sessionManager.getEntraRefreshToken()

    if (refreshToken.isNullOrBlank()) {
        Log.w(SwyxLoginManager.TAG, "Cannot refresh SSO session: Entra refresh token is missing")
        return@withContext false
    }

    val ssoConfigStore = SwyxSsoConfigStore(applicationContext)
    val authEndpoint = ssoConfigStore.getAuthorizationEndpoint()
    val appClientId = ssoConfigStore.getApplicationId()

    if (authEndpoint.isNullOrBlank() || appClientId.isNullOrBlank()) {
        Log.w(SwyxLoginManager.TAG, "Cannot refresh SSO session: cached SSO configuration is incomplete")
        return@withContext false
    }

    // Derives the endpoint by text substitution, so ".../oauth2/v2.0/authorize" becomes
    // ".../oauth2/v2.0/token". If "/authorize" is absent, the string is unchanged, and the
    // equality check rejects it.
    val tokenEndpoint = authEndpoint.replace("/authorize", "/token")
    if (tokenEndpoint == authEndpoint) {
        Log.w(SwyxLoginManager.TAG, "Cannot refresh SSO session: unable to derive token endpoint")
        return@withContext false
    }

    // offline_access lets the response carry a new refresh token. The second scope is built from
    // the same client ID that is sent in the form.
    val scope = "openid profile email offline_access api://$appClientId/SwyxWare"
    val body = FormBody.Builder()
        .add("client_id", appClientId)
        .add("grant_type", "refresh_token")
        .add("refresh_token", refreshToken)
        .add("scope", scope)
        .build()
    val tokenRequest = Request.Builder()
        .url(tokenEndpoint)
        .post(body)
        .build()

    Log.d(SwyxLoginManager.TAG, "Refreshing Entra SSO token")
    return@withContext try {
        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()

        // use closes the response on every path, including the early returns from withContext.
        client.newCall(tokenRequest).execute().use { response ->
            val responseBody = response.body?.string()
            if (!response.isSuccessful || responseBody.isNullOrBlank()) {
                Log.w(SwyxLoginManager.TAG, "Entra token refresh failed: code=${response.code}")
                return@withContext false
            }

            // Malformed JSON returns false here, so the outer catch never sees it.
            val json = try {
                JSONObject(responseBody)
            } catch (e: Exception) {
                Log.e(SwyxLoginManager.TAG, "Entra refresh response is not valid JSON", e)
                return@withContext false
            }

            val entraAccessToken = json.optString("access_token")
            if (entraAccessToken.isBlank()) {
                Log.w(SwyxLoginManager.TAG, "Entra refresh response contains no access token")
                return@withContext false
            }

            // optString yields an empty string when the field is absent; the stored refresh token
            // is then kept unchanged.
            val newRefreshToken = json.optString("refresh_token")
            // A missing, zero or negative expires_in falls back to 3600 seconds; for example, 0
            // becomes 3600.
            val expiresInSeconds = json.optLong("expires_in", 3600L).let { expiresIn ->
                if (expiresIn > 0L) expiresIn else 3600L
            }
            val serverInfo = ServerNameTools.getServerInformation(serverUrl, 9100)
            val restConnector = SwyxLoginManager.createRestConnector(
                applicationContext,
                serverInfo.serverUrl,
                serverInfo.port,
                true,
                sessionManager
            )
            // Tries three sources in order: the cached SSO user ID, the stored access token, then
            // a server lookup with the Entra token. A value of 0 or below skips to the next
            // source, and if none is positive the refresh fails.
            val userId = ssoConfigStore.getUserId().takeIf { it > 0 }
                ?: sessionManager.getAccessToken()?.userId?.takeIf { it > 0 }
                ?: restConnector.getUserIdFromEntraToken(entraAccessToken)?.takeIf { it > 0 }
                ?: run {
                    Log.w(SwyxLoginManager.TAG, "Unable to resolve SwyxWare user ID during SSO refresh")
                    return@withContext false
                }
            val swyxAccessToken = restConnector.getSwyxWareTokenFromEntraToken(userId, entraAccessToken)
                ?.takeIf { it.isNotBlank() }
                ?: run {
                    Log.w(SwyxLoginManager.TAG, "Unable to exchange refreshed Entra token for a SwyxWare token")
                    return@withContext false
                }

            val expirationTime = SwyxLoginManager.determineSwyxWareExpiry(
                swyxAccessToken,
                expiresInSeconds
            )
            // The new token and user ID are saved before SIP credentials are fetched. A SIP
            // failure below still leaves them stored, even though the function returns false.
            sessionManager.setAccessToken(
                AccessToken(
                    swyxAccessToken,
                    "",
                    userId,
                    expirationTime
                )
            )
            ssoConfigStore.saveUserId(userId)
            if (newRefreshToken.isNotBlank()) {
                sessionManager.setEntraRefreshToken(newRefreshToken)
            }

            // Cancellation is rethrown so the coroutine stops normally; any other error counts as
            // the credentials not being renewed.
            val sipCredentialsRenewed = try {
                restConnector.getSipCredentials().first()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e(SwyxLoginManager.TAG, "Unable to refresh SIP credentials after SSO token refresh", e)
                false
            }

            if (!sipCredentialsRenewed) {
                Log.w(SwyxLoginManager.TAG, "SSO token was refreshed, but SIP credentials could not be refreshed")
                return@withContext false
            }

            Log.d(SwyxLoginManager.TAG, "SSO session token refresh completed successfully")
            true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e(SwyxLoginManager.TAG, "SSO session refresh failed", e)
        false
    }
}
