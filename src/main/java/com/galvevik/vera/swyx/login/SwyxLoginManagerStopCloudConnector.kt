package com.galvevik.vera.swyx.login

/**
 * Stops the cloud connector if one is set and does nothing when it is null.
 */
internal suspend fun SwyxLoginManager.stopPnsCloudConnector() {
    cloudConnector?.stopCloudConnector()
}
