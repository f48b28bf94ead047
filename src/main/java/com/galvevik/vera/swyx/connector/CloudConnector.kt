package com.galvevik.vera.swyx.connector

import com.galvevik.vera.swyx.entity.ConnectionState
import kotlinx.coroutines.flow.Flow

/**
 * Cloud connector interface.
 *
 */
interface CloudConnector {

    /**
     * Start the cloud connector.
     *
     * @param server the server to connect to.
     * @param ports the ports to be tried to connect to.
     * @param tenantDomain the tenant domain.
     * @param proxyServer the proxy server.
     *
     * @return connection state
     */
    suspend fun startCloudConnector(
        server: String?,
        ports: List<Int>?,
        tenantDomain: String?,
        proxyServer: String?
    ): Flow<ConnectionState>

    /**
     * Stops the cloud connector.
     *
     */
    suspend fun stopCloudConnector()

    /**
     * Deletes the cloud connectors certificate.
     *
     */
    suspend fun deleteCertificate()

    /**
     * Gets the cloud connector state.
     *
     * @return the current state.
     */
    fun getCloudConnectorState(): ConnectionState

    /**
     * Stops the cloud connector and keeps it down until [allowConnectionTransition] is called.
     */
    suspend fun disconnect()

    /**
     * Lets the cloud connector change its state again after [disconnect].
     */
    fun allowConnectionTransition()

    /**
     * Suspends until the cloud connector is in the given state.
     */
    suspend fun awaitConnectionState(state: ConnectionState)

}
