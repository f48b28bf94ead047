/*
 * Connects a Grid by exchanging a bearer token for a stepping stone token and passing that to the
 * Grid's connection manager, and disconnects it again. connectGrid first resolves the bearer
 * token. If that token is blank, it fails synchronously on the caller's thread. Otherwise it
 * fetches the stepping stone token on a one-off background thread, and the ready or error callback
 * runs on that thread. disconnectGrid reports its outcome only to the log.
 */
package com.ixlalio.umc.swyx.chat.stepping_stone

import android.util.Log
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.base.Callback
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umca.App
import java.util.concurrent.Executors

class GridConnectionManager {
    companion object {
        val TAG: String = GridConnectionManager::class.toString()

        fun connectGrid(
            grid: Grid,
            bearerToken: String? = null,
            onSteppingStoneReady: (() -> Unit)? = null,
            onSteppingStoneError: ((Throwable) -> Unit)? = null,
        ) {
            // Only a null argument falls back to SessionManager's access token (or an empty
            // string); an explicitly passed blank string is kept and then rejected below.
            val cognitoBearerToken = bearerToken
                ?: SessionManager(App.appContext).getAccessToken()?.accessToken.orEmpty()
            Log.i(TAG, "Connect Grid :: bearerToken present=${cognitoBearerToken.isNotBlank()} ${cognitoBearerToken.redactedToken()}")

            if (cognitoBearerToken.isBlank()) {
                val error = IllegalStateException("Missing bearer token")
                Log.w(TAG, "Connect Grid :: $error")
                onSteppingStoneError?.invoke(error)
                return
            }

            // A fresh single-thread executor per call keeps the blocking HTTP request off the
            // caller's thread.
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                try {
                    // getSteppingStoneToken blocks until the request finishes and calls back
                    // before returning, so the finally below runs only after a callback.
                    SteppingStoneHelper.getSteppingStoneToken(cognitoBearerToken, object : SteppingStoneHelper.OnSteppingStoneProvidedCallback {
                        override fun onSteppingStoneTokenProvided(token: ColigoToken) {
                            val tokenValue = token.token.orEmpty()
                            Log.i(TAG, "Connect Grid :: steppingStoneToken present=${tokenValue.isNotBlank()} ${tokenValue.redactedToken()}")
                            if (tokenValue.isNotBlank()) {
                                grid.connectionManager.connectWithToken(tokenValue, "com.ixlalio.umca", "1.2.11")
                                // Ready is signalled as soon as connectWithToken returns, not on
                                // any Grid-side confirmation.
                                onSteppingStoneReady?.invoke()
                            } else {
                                val error = IllegalStateException("Stepping Stone token is empty")
                                Log.w(TAG, "Connect Grid :: ${error.message}")
                                onSteppingStoneError?.invoke(error)
                            }
                        }

                        override fun onSteppingStoneTokenError(error: Throwable) {
                            Log.w(TAG, "Connect Grid :: Stepping Stone token error :: ${error.message}", error)
                            onSteppingStoneError?.invoke(error)
                        }
                    })
                } finally {
                    // Shutting down lets the executor's thread end once this single task is done.
                    executor.shutdown()
                }
            }
        }

        fun disconnectGrid(grid: Grid) {
            Log.d(TAG, "disconnectGrid()")
            grid.connectionManager.disconnect(object : Callback {
                override fun onSuccess() {
                    Log.d(TAG, "Grid successfully disconnected.)")
                }

                override fun onError() {
                    Log.d(TAG, "Grid unsuccessfully disconnected.)")
                }
            })
        }

        /**
         * Shows only the first 12 and last 6 characters plus the length; null or blank gives an
         * empty string.
         */
        private fun String?.redactedToken(): String {
            if (this.isNullOrBlank()) return ""
            return "token=${this.take(12)}...${this.takeLast(6)} length=${this.length}"
        }
    }
}
