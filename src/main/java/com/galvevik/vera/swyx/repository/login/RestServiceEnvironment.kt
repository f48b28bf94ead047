package com.galvevik.vera.swyx.repository.login

import com.galvevik.vera.swyx.tools.ProxyTools
import java.net.Proxy

class RestServiceEnvironment(private val serverIP: String,
                             private val serverPort: Int,
                             val useRetry: Boolean) {

    fun getProxyServer(): String = "https://$serverIP:$serverPort"

    /**
     * Uses a direct connection when no proxy is found for the server URL.
     */
    fun getProxy() = ProxyTools.getProxy(getProxyServer()) ?: Proxy.NO_PROXY

    fun getClientUri() = "https://$serverIP:$serverPort/ippbx/client/v1.0/"

}
