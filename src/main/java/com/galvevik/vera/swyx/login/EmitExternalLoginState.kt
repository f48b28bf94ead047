/*
 * Logs a cloud login result, sets the connection type to cloud only on OK, and then passes the
 * state downstream unchanged.
 */
package com.galvevik.vera.swyx.login

import android.util.Log
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<LoginState>.emitExternalLoginState(state: LoginState) {
    val logMessage = "doExternalLogin result=${state.name}"
    Log.d(SwyxLoginManager.TAG, logMessage)
    // Any other state leaves connectionType as it was.
    if (state == LoginState.OK) {
        SwyxLoginManager.connectionType.set(SwyxConnectorType.CLOUD.type)
    }
    emitAll(flowOf(state))
}
