/*
 * Collects connection settings for a cloud server: a tenant domain that defaults to a fixed value,
 * an optional proxy server, and a mutable list of connector ports.
 */
package com.galvevik.vera.swyx.entity

class CloudConnectionInformation(val serverName: String) {
    private val DEFAULT_TENANT_DOMAIN: String = "ippbx.cpe"
    private val DEFAULT_CONNECTOR_PORT: Int = 16203
    var tenantDomain: String = DEFAULT_TENANT_DOMAIN
    var proxyServer: String? = null
    var connectorPorts: MutableList<Int> = ArrayList()

    /**
     * This appends rather than replaces, so calling it twice accumulates ports. An empty input
     * adds the single default port 16203.
     */
    fun setCloudConnectorPorts(connectorPorts: List<Int>) {
        if (connectorPorts.isEmpty()) this.connectorPorts.add(DEFAULT_CONNECTOR_PORT)
        else this.connectorPorts.addAll(connectorPorts)
    }
}
