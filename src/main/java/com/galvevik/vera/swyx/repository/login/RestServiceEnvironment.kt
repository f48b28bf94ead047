/*
 * Builds the HTTPS addresses for one REST host and port, and picks the proxy for that address,
 * using a direct connection when ProxyTools returns none. useRetry and ignoreSslCerts are only
 * carried here for callers.
 */
package com.galvevik.vera.swyx.repository.login

import com.galvevik.vera.swyx.tools.ProxyTools
import java.net.Proxy

class RestServiceEnvironment(private val baseUrl: String,
                             private val port: Int,
                             val useRetry: Boolean = true,
                             val ignoreSslCerts: Boolean = false) {

    fun getProxyServer(): String = "https://$baseUrl:$port"

    fun getProxy() = ProxyTools.getProxy(getProxyServer()) ?: Proxy.NO_PROXY

    fun getClientUri() = "https://$baseUrl:$port/ippbx/client/v1.0/"

}
