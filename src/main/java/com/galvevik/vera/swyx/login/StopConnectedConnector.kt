/*
 * Stops the given cloud connector with one call to stopCloudConnector.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.connector.CloudConnector

private suspend fun stopConnectedConnector(connector: CloudConnector) {
    connector.stopCloudConnector()
}
