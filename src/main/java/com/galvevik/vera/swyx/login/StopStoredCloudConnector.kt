/*
 * Stops the cloud connector stored in SwyxLoginManager, and returns without doing anything when it
 * is null.
 */
package com.galvevik.vera.swyx.login

private suspend fun doStopCloudConnector() {
    val cloudConnector = SwyxLoginManager.cloudConnector ?: return
    cloudConnector.stopCloudConnector()
}
