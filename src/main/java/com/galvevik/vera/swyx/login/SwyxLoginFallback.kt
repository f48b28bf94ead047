package com.galvevik.vera.swyx.login

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

/**
 * Returns the internal login result if it is OK, cancelling the external login;
 * otherwise waits for the external login result.
 */
internal suspend fun loginWithExternalFallback(
    negotiatedState: LoginState,
    deferredExternal: Deferred<LoginState>
): LoginState {
    Log.d(SwyxLoginManager.TAG, "Internal login result=${negotiatedState.name}")
    return when (negotiatedState) {
        LoginState.OK -> {
            // The external result is no longer needed; cancel only requests it and does not wait
            // for it to stop.
            deferredExternal.cancel()
            negotiatedState
        }

        else -> {
            // Any non-OK internal outcome falls back to the external login.
            Log.d(SwyxLoginManager.TAG, "Internal login failed; waiting for external")
            try {
                deferredExternal.await()
            } catch (cancellation: CancellationException) {
                // Rethrow so that cancelling the caller or the external job is never turned into
                // LOGIN_REFUSED.
                throw cancellation
            } catch (error: Throwable) {
                // A failed external login is reported as a refused login instead of propagating.
                Log.w(SwyxLoginManager.TAG, "External fallback failed", error)
                LoginState.LOGIN_REFUSED
            }
        }
    }
}
