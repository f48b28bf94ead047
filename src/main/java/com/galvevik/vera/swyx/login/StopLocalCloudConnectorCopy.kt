/*
 * Same delegation as stopLocalCloudConnector: forwards directly to the connector's
 * stopCloudConnector.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.connector.CloudConnector

suspend fun stopLocalCloudConnectorCopy(cloudConnector: CloudConnector) {
    cloudConnector.stopCloudConnector()
}
