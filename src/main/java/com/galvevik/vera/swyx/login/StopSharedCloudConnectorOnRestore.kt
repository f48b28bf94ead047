/*
 * Stops the shared cloud connector in SwyxLoginManager, if one is set.
 */
package com.galvevik.vera.swyx.login

internal suspend fun stopSharedCloudConnectorOnRestore() {
    val connector = SwyxLoginManager.cloudConnector ?: return
    connector.stopCloudConnector()
}
