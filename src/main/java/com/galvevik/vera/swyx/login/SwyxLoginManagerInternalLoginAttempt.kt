/*
 * Turns doInternalLogin into one suspending attempt that returns a single LoginState. A blank
 * internal address or an external-only server mode is refused at once. Otherwise the first state
 * the flow emits is returned, and any non-cancellation error is logged as LOGIN_REFUSED.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log

import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.entity.model.ServerMode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

internal suspend fun SwyxLoginManager.internalLoginAttempt(serverLoginData: ServerLoginData,
                                                          context: Context,
                                                          retryAttempt: Int,
                                                          useRetryInProbing: Boolean,
                                                          resetTokenOnFailure: Boolean): LoginState {
    return try {
        if (serverLoginData.serverInternal.isBlank() || serverLoginData.serverMode == ServerMode.EXTERNAL_SERVER_ONLY) {
            return LoginState.LOGIN_REFUSED
        }
        // retryAttempt and useRetryInProbing are passed through unchanged. first() takes only the
        // first emission and then stops collecting the flow.
        doInternalLogin(context, serverLoginData, retryAttempt, useRetryInProbing, resetTokenOnFailure).first()
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (throwable: Throwable) {
        Log.w(SwyxLoginManager.TAG, "Internal login attempt failed", throwable)
        LoginState.LOGIN_REFUSED
    }
}
