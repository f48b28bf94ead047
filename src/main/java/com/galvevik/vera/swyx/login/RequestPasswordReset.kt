/*
 * Sends a password-reset request for an email address to a server and returns an error result for
 * any failure except cancellation. It resolves the server name, builds a REST environment and API
 * client, then calls the reset endpoint.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.entity.model.PasswordResetResult
import com.galvevik.vera.swyx.repository.login.RestServiceEnvironment
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.restservice.RestApiImpl
import com.galvevik.vera.swyx.restservice.RestServiceManager
import com.galvevik.vera.swyx.tools.ServerNameTools
import java.util.concurrent.CancellationException

internal suspend fun requestPasswordReset(server: String, context: Context, email: String): PasswordResetResult {
    return try {
        val serverInfo = ServerNameTools.getServerInformation(server, 9100)
        Log.d(SwyxLoginManager.TAG, "requestPasswordReset(): server=${serverInfo.serverUrl}, port=${serverInfo.port}")

        val environment = RestServiceEnvironment(serverInfo.serverUrl, serverInfo.port, true)
        Log.d(SwyxLoginManager.TAG, "requestPasswordReset(): uri=${environment.getClientUri()}")
        val restServiceAPI = RestServiceManager.provideRestServiceAPI(context, environment)
        val restApi = RestApiImpl(restServiceAPI, SessionManager(context))

        // Whitespace around the address is stripped before sending.
        restApi.createUserPasswordResetRequest(email.trim())
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stays cancelled instead of returning an Error.
        throw e
    } catch (e: Exception) {
        Log.e(SwyxLoginManager.TAG, "requestPasswordReset failed", e)
        // Uses a fixed message when the exception's message is null or only whitespace.
        PasswordResetResult.Error(e.message?.takeIf { it.isNotBlank() } ?: "Password reset request failed")
    }
}
