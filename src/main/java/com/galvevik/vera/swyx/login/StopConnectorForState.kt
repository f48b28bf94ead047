/*
 * Stops the given cloud connector and leaves its certificate untouched.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.connector.CloudConnector

internal suspend fun stopConnectorForState(connector: CloudConnector) {
    connector.stopCloudConnector()
}
