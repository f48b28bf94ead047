package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log

import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.entity.model.ServerMode
import com.galvevik.vera.swyx.repository.login.SessionManager

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.withLock

object SwyxLoginManager {

    private suspend fun performPnsLoginOnce(
        serverLoginData: ServerLoginData,
        context: Context,
        clearCache: Boolean,
        retryAttempt: Int
    ): LoginState = coroutineScope {
        Log.d(TAG, "Login started")
        Log.d(TAG, "Server mode selected -> ${serverLoginData.serverMode}")

        // Captured before connectionType is reset below, so it reflects the connector from the
        // previous session.
        val prevType = connectorType

        // Returns before loginInProgress is set, so an early exit leaves that flag untouched.
        if (_loggedInAlready.value) {
            Log.d(TAG, "Already logged in (performLoginOnce)")
            return@coroutineScope LoginState.OK
        }

        // Cleared in finally, so an exception or cancellation cannot leave the flag stuck at true.
        loginInProgress.set(true)
        try {
            restConnector = null
            connectionType.set(SwyxConnectorType.UNKNOWN.type)

            // True for every mode except AUTOMATIC.
            val useLocalFirst = serverLoginData.serverMode != ServerMode.AUTOMATIC
            Log.d(TAG, "Server mode: ${serverLoginData.serverMode}")

            // Both attempts run concurrently inside coroutineScope, and a failure in one cancels
            // the other.
            val externalDeferred = async {
                loginExternal(
                    serverLoginData, context, clearCache,
                    rescanNetwork = useLocalFirst
                )
            }
            val internalDeferred = async {
                loginInternal(
                    serverLoginData, context, retryAttempt,
                    serverLoginData.serverMode != ServerMode.AUTOMATIC, useLocalFirst
                )
            }

            // In automatic mode the first finished login decides; otherwise both results are combined
            val loginResult: LoginState = if (serverLoginData.serverMode == ServerMode.AUTOMATIC) {
                select {
                    externalDeferred.onAwait { ext ->
                        resolveExternalFirst(ext, internalDeferred)
                    }
                    internalDeferred.onAwait { int ->
                        resolveInternalFirst(int, externalDeferred)
                    }
                }
            } else {
                val externalState = externalDeferred.await()
                val internalState = internalDeferred.await()
                chooseFinalLoginState(externalState, internalState)
            }

            if (loginResult == LoginState.OK) {

                val currentType = connectorType
                Log.d(TAG, "Login successful. Type: $currentType (was $prevType)")
                Log.d(TAG, "Login successful. Type=$currentType, previousType=$prevType")
                // A first login from UNKNOWN is not a transition, so the callback fires only when
                // switching between known connector types.
                val isTransition = currentType != prevType &&
                        prevType != SwyxConnectorType.UNKNOWN
                if (isTransition) {
                    Log.d(TAG, "Connection transition detected")
                    onConnectionTransitionAction?.invoke()
                }
                nativeLifecycleMutex.withLock {
                    when (currentType) {
                        SwyxConnectorType.LOCAL -> {
                            // NonCancellable lets the local cleanup finish even if this login is
                            // cancelled while holding the mutex.
                            withContext(NonCancellable) { performLocalCleanup() }
                            doInternalLogin(context, serverLoginData, retryAttempt, true, true).first()
                        }
                        SwyxConnectorType.CLOUD -> {
                            doLocalLogin(
                                serverLoginData, "localhost", 9100, 0,
                                context, true, useLocalFirst
                            ).first()
                        }
                        else -> {
                            Log.d(TAG, "Unknown connector type")
                            clearLoginState()
                            LoginState.LOGIN_REFUSED
                        }
                    }
                }

            } else {
                // The access token is reset only on failure in a non-automatic mode.
                if (useLocalFirst) {
                    val sessionManager = SessionManager(context)
                    sessionManager.resetAccessToken()
                }
            }

            Log.d(TAG, "LOGIN final response -> $loginResult")
            val isSuccess = loginResult == LoginState.OK
            // Any result other than OK stores false, so the next call attempts a full login again.
            _loggedInAlready.value = isSuccess

            return@coroutineScope loginResult

        } finally {
            loginInProgress.set(false)
        }
    }
}
