/*
 * Turns doExternalLogin into one suspending attempt that returns a single LoginState. A blank
 * external address or an internal-only server mode gives LOGIN_REFUSED without trying. Otherwise
 * the first state the login flow emits is the result.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log

import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.entity.model.ServerMode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

internal suspend fun SwyxLoginManager.externalLoginAttempt(serverLoginData: ServerLoginData,
                                                          context: Context,
                                                          clearCache: Boolean,
                                                          resetTokenOnFailure: Boolean): LoginState {
    return try {
        if (serverLoginData.serverExternal.isBlank() || serverLoginData.serverMode == ServerMode.INTERNAL_SERVER_ONLY) {
            return LoginState.LOGIN_REFUSED
        }
        doExternalLogin(context, serverLoginData, LoginState.UNDEFINED, clearCache, true, resetTokenOnFailure).first()
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (throwable: Throwable) {
        Log.w(SwyxLoginManager.TAG, "External login attempt failed", throwable)
        LoginState.LOGIN_REFUSED
    }
}
