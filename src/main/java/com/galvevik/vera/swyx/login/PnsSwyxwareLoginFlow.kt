package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.withLock

/**
 * Concurrent callers share one login. coroutineScope returns only after the async it created
 * finishes, so the caller that creates the login waits for it to complete.
 */
suspend fun SwyxLoginManager.doPnsSwyxwareLogin(
        forceLogin: Boolean,
        context: Context,
        serverLoginData: ServerLoginData,
        clearCache: Boolean,
        retryAttempt: Int
    ): Flow<LoginState> = coroutineScope {
        Log.d(TAG, "doPnsSwyxwareLogin() called with forceLogin=$forceLogin")

        // Fast path: already logged in and not forcing
        if (_loggedInAlready.value && !forceLogin) {
            Log.d(TAG, "Already successfully logged in")
            return@coroutineScope flowOf(LoginState.OK)
        }

        // Decide on coalescing / forced reset in one critical section,
        // but do NOT call sharedDeferred.start() inside the mutex.
        val sharedDeferred = loginMutex.withLock {
            if (forceLogin) {
                // Forced reset: clear state; old deferreds are "orphan"
                clearLoginState()
            }

            // Reuse existing in-flight login if still running
            inFlightLogin?.let { existing ->
                if (!existing.isCompleted) {
                    Log.d(TAG, "Reusing in-flight login")
                    // A joining caller's serverLoginData, clearCache and retryAttempt are ignored,
                    // and it receives the first caller's result.
                    return@withLock existing
                }
            }

            lateinit var createdDeferred: Deferred<LoginState>
            // LAZY stops the body from running before it is stored in inFlightLogin. lateinit lets
            // the finally block compare against this same deferred.
            createdDeferred = async(start = CoroutineStart.LAZY) {
                try {
                    performPnsLoginOnce(
                        context = context.applicationContext,
                        serverLoginData = serverLoginData,
                        clearCache = clearCache,
                        retryAttempt = retryAttempt
                    )
                } finally {
                    // Only the task that registered itself as inFlightLogin will clear it
                    loginMutex.withLock {
                        // A forced reset may have installed a newer login, so the slot is cleared
                        // only if it still holds this one.
                        if (inFlightLogin === createdDeferred) {
                            inFlightLogin = null
                        }
                    }
                }
            }

            inFlightLogin = createdDeferred
            createdDeferred
        }

        // Now start outside of the mutex
        sharedDeferred.start()

        flow {
            emit(sharedDeferred.await())
        }
    }
