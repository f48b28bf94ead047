/*
 * Stops the given cloud connector, making the same single call as stopConnectedConnector.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.connector.CloudConnector

private suspend fun stopConnectedConnectorRetry(connector: CloudConnector) {
    connector.stopCloudConnector()
}
