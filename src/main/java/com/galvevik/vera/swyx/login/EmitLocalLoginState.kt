/*
 * Logs a local login result with its server and port. It keeps the given connector in
 * SwyxLoginManager only on OK, then emits the state to downstream.
 */
package com.galvevik.vera.swyx.login

import android.util.Log
import com.galvevik.vera.swyx.restservice.RestApiImpl
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun emitLocalLoginState(
    state: LoginState,
    serverUrl: String,
    port: Int,
    restConnector: RestApiImpl,
    downstream: FlowCollector<LoginState>,
) {
    val logMessage = "doLocalLogin result=${state.name}, server=$serverUrl:$port"
    Log.d(SwyxLoginManager.TAG, logMessage)
    if (state == LoginState.OK) {
        SwyxLoginManager.restConnector = restConnector
    }
    downstream.emit(state)
}
