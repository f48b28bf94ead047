package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.connector.CloudConnector

/**
 * A null connector makes this a no-op, skipping both calls.
 */
internal suspend fun releaseCloudConnectorConnection(connector: CloudConnector?) {
    // Stop the connector, then delete its certificate.
    connector?.stopCloudConnector()
    connector?.deleteCertificate()
}
