/*
 * Runs one local username/password login and picks a connect timeout from the retry count. It
 * builds a REST connector through SwyxLoginManager and collects the states from restLogin. Each
 * state goes to emitLocalLoginState, which logs it, stores the connector on OK and re-emits the
 * state downstream.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.entity.model.Credentials
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<LoginState>.doLocalLogin(
    context: Context,
    retryAttempt: Int,
    serverUrl: String,
    port: Int,
    useRetry: Boolean,
    serverLoginData: ServerLoginData,
    resetTokenOnFailure: Boolean,
) {
    val applicationContext = context.applicationContext
    // Later retries get a longer connect timeout
    val connectTimeoutMs = when {
        // For example, retryAttempt 3 gives 15000 and 1 gives 5000, while 0 or any negative value
        // falls through to 3000.
        retryAttempt >= 2 -> 15000
        retryAttempt == 1 -> 5000
        else -> 3000
    }
    val debugMessage = "doLocalLogin(): server=$serverUrl:$port, retryAttempt=$retryAttempt, " +
        "connectTimeout=$connectTimeoutMs, useRetry=$useRetry"
    Log.d(SwyxLoginManager.TAG, debugMessage)
    val restConnector = SwyxLoginManager.createRestConnector(
        applicationContext,
        serverUrl,
        port,
        useRetry,
    )

    // Every collected state carries this call's restConnector, so on OK the connector stored is
    // the one this attempt used.
    SwyxLoginManager.restLogin(
        Credentials(
            serverLoginData.username,
            serverLoginData.password,
        ),
        connectTimeoutMs,
        3000,
        3000,
        restConnector,
        resetTokenOnFailure,
    ).collect { state ->
        emitLocalLoginState(
            state = state,
            serverUrl = serverUrl,
            port = port,
            restConnector = restConnector,
            downstream = this,
        )
    }
}
