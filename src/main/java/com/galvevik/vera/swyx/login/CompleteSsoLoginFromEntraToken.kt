/*
 * Validates the inputs, then builds one SessionManager and one REST connector from the parsed
 * server URL. Through them it resolves the user ID, exchanges the Entra token for a SwyxWare
 * token, and stores that token in the session along with the Entra refresh token. After a SIP
 * credential check it takes one of two paths: restart the cloud connector under
 * nativeLifecycleMutex and talk to localhost, or tear down the native layer under the same mutex
 * and talk to the server directly. Both paths finish through completeSsoLogin and then cache
 * tenant federation info. Failures after the token is stored, and any thrown exception, call
 * clearLoginState, while cancellation is rethrown untouched.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.entity.CloudConnectionInformation
import com.galvevik.vera.swyx.entity.ConnectionState
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.entity.model.AccessToken
import com.galvevik.vera.swyx.entity.model.ServerInformation
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.ServerNameTools
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Completes an SSO login from an already acquired Entra access token.
 *
 * Resolves the user ID, exchanges the Entra token for a SwyxWare token, checks that SIP
 * credentials are available and then connects either directly or through the cloud connector.
 * Returns the SwyxWare token, or null if any step fails.
 */
internal suspend fun SwyxLoginManager.completeSsoLoginFromEntraToken(
    context: Context,
    entraAccessToken: String,
    serverUrl: String,
    expiresIn: Long,
    refreshToken: String,
    useExternalServer: Boolean
): String? {
    // The application context is used for everything created below, so no store or connector keeps
    // a reference to the caller's context.
    val appContext = context.applicationContext

    return try {
        // Blank inputs return null before anything is written to the session, so no login state
        // needs clearing here.
        if (entraAccessToken.isBlank()) {
            Log.w(TAG, "SSO completion failed: Entra access token is empty")
            return null
        }
        if (serverUrl.isBlank()) {
            Log.w(TAG, "SSO completion failed: server URL is empty")
            return null
        }

        val initialServerInfo = ServerNameTools.getServerInformation(serverUrl, 9100)
        val sessionManager = SessionManager(appContext)
        val ssoRestConnector = createRestConnector(
            appContext,
            initialServerInfo.serverUrl,
            initialServerInfo.port,
            true,
            sessionManager
        )

        // A null or non-positive ID counts as unresolved; the return inside run exits the whole
        // function, not just the lambda.
        val userId = ssoRestConnector.getUserIdFromEntraToken(entraAccessToken)
            ?.takeIf { it > 0 }
            ?: run {
                Log.w(TAG, "SSO completion failed: user ID could not be resolved")
                return null
            }
        SwyxSsoConfigStore(appContext).saveUserId(userId)

        val swyxToken = ssoRestConnector.getSwyxWareTokenFromEntraToken(userId, entraAccessToken)
        if (swyxToken.isNullOrBlank()) {
            Log.w(TAG, "SSO completion failed: SwyxWare token exchange failed")
            return null
        }

        val tokenExpiryTimestamp = determineSwyxWareExpiry(swyxToken, expiresIn)

        // From here the session holds the new token, which is why every failure path below calls
        // clearLoginState before returning null.
        sessionManager.accessToken = AccessToken(
            swyxToken,
            "",
            userId,
            tokenExpiryTimestamp
        )
        sessionManager.entraRefreshToken = refreshToken

        // Only the first emission of the SIP credential flow is read. An ordinary exception counts
        // as unavailable, but cancellation is rethrown so the coroutine still stops.
        val sipCredentialsAvailable = runCatching {
            ssoRestConnector.getSipCredentials().first()
        }.getOrElse { exception ->
            if (exception is CancellationException) throw exception
            Log.e(TAG, "Initial SSO SIP credential request failed", exception)
            false
        }
        if (!sipCredentialsAvailable) {
            Log.w(TAG, "SSO completion failed: SIP credentials are unavailable")
            clearLoginState()
            return null
        }

        if (useExternalServer) {
            var remoteConnectorConnected = false
            // The outcome leaves the lock only through remoteConnectorConnected, so cleanup and
            // the return happen after the mutex is released.
            nativeLifecycleMutex.withLock {
                val cloudConnector = getCloudConnector(
                    appContext,
                    ServerInformation(initialServerInfo.serverUrl, 9101)
                )
                // NonCancellable lets the stop finish even if the caller is cancelled, so the
                // restart below always begins from a stopped connector.
                withContext(NonCancellable) {
                    cloudConnector.stopCloudConnector()
                }

                val activeCloudConnectionInfo = CloudConnectionInformation(initialServerInfo.serverUrl).apply {
                    setProxyServer("")
                    setCloudConnectorPorts(listOf(16203))
                }

                // first suspends until some state reports isReady. Only CONNECTED counts as
                // success; any other ready state stops the connector again.
                val connectorState = cloudConnector.startCloudConnector(
                    activeCloudConnectionInfo.getServerName(),
                    activeCloudConnectionInfo.getConnectorPorts(),
                    activeCloudConnectionInfo.getTenantDomain(),
                    activeCloudConnectionInfo.getProxyServer()
                ).first { it.isReady() }

                if (connectorState != ConnectionState.CONNECTED) {
                    Log.w(TAG, "SSO remote connector failed: $connectorState")
                    withContext(NonCancellable) {
                        cloudConnector.stopCloudConnector()
                    }
                } else {
                    remoteConnectorConnected = true
                }
            }

            if (!remoteConnectorConnected) {
                clearLoginState()
                return null
            }

            // With the cloud connector running, REST calls target localhost port 9100 instead of
            // the server host, reusing the same sessionManager and its token.
            val remoteRestConnector = createRestConnector(
                appContext,
                "localhost",
                9100,
                true,
                sessionManager
            )
            completeSsoLogin(remoteRestConnector, SwyxConnectorType.CLOUD)
        } else {
            // Direct login tears down the native layer under the same mutex, and NonCancellable
            // lets the teardown complete even if the caller is cancelled.
            nativeLifecycleMutex.withLock {
                withContext(NonCancellable) {
                    SwyxNative.nativeDestroyed()
                }
            }

            val localRestConnector = createRestConnector(
                appContext,
                initialServerInfo.serverUrl,
                initialServerInfo.port,
                true,
                sessionManager
            )
            completeSsoLogin(localRestConnector, SwyxConnectorType.LOCAL)
        }

        // This is reached only after completeSsoLogin returns without throwing on either path.
        cacheTenantFederationInfoIfAvailable(
            appContext,
            initialServerInfo.serverUrl,
            initialServerInfo.port
        )

        // The raw SwyxWare token string is returned, not the AccessToken wrapper stored in the
        // session.
        swyxToken
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (exception: Throwable) {
        Log.e(TAG, "completeSsoLoginFromEntraToken failed", exception)
        clearLoginState()
        null
    }
}
