/*
 * Picks the final result when an external login result is paired with an internal attempt held as
 * a Deferred. A successful external result cancels the internal attempt and is returned. Any other
 * external result waits for the internal one, and a non-cancellation error there becomes
 * LOGIN_REFUSED.
 */
package com.galvevik.vera.swyx.login

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Deferred

internal suspend fun SwyxLoginManager.awaitInternalFallback(externalResult: LoginState,
                                                           internalDeferred: Deferred<LoginState>): LoginState {
    Log.d(SwyxLoginManager.TAG, "External login result=${externalResult.name}")
    if (externalResult == LoginState.OK) {
        internalDeferred.cancel()
        return externalResult
    }
    Log.d(SwyxLoginManager.TAG, "External login failed; waiting for internal")
    return try {
        internalDeferred.await()
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (throwable: Throwable) {
        Log.w(SwyxLoginManager.TAG, "Internal fallback failed", throwable)
        LoginState.LOGIN_REFUSED
    }
}
