/*
 * Stops the given CloudConnector by delegating straight to its stopCloudConnector call.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.connector.CloudConnector

suspend fun stopLocalCloudConnector(cloudConnector: CloudConnector) {
    cloudConnector.stopCloudConnector()
}
