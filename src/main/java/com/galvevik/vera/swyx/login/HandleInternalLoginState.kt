/*
 * Sets the connection type to local on OK; any other state changes nothing and emits nothing.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.entity.SwyxConnectorType

internal suspend fun handleInternalLoginState(state: LoginState) {
    if (state == LoginState.OK) {
        SwyxLoginManager.connectionType.set(SwyxConnectorType.LOCAL.type)
    }
}
