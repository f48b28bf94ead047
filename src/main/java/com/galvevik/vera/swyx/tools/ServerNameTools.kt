/*
 * Splits "host:port" text into a ServerInformation: the name is the text before the first colon,
 * and the port is parsed from the text after it, or is the caller's default when there is no
 * colon.
 */
package com.galvevik.vera.swyx.tools

import com.galvevik.vera.swyx.entity.model.ServerInformation

class ServerNameTools {

    companion object {

        private val SEPARATOR = ":"

        fun getServerInformation(serverUrl: String, defaultPortNumber: Int) : ServerInformation {
            val serverInformation = ServerInformation()
            serverInformation.serverUrl = extractServerNameWithoutPort(serverUrl)
            serverInformation.port = extractPortNumber(serverUrl, defaultPortNumber)
            return serverInformation
        }

        fun extractServerNameWithoutPort(serverUrl : String) : String {
            if (serverUrl.contains(SEPARATOR)) {
                return serverUrl.substring(0, serverUrl.indexOf(SEPARATOR))
            }
            return serverUrl
        }

        fun extractPortNumber(serverName : String, defaultPortNumber : Int) : Int {
            if (serverName.contains(SEPARATOR)) {
                // Uses the segment after the first colon, so "pbx:9100" gives 9100; an empty or
                // non-numeric segment makes toInt throw NumberFormatException.
                return serverName.split(SEPARATOR).toTypedArray()[1].toInt()
            }
            return defaultPortNumber
        }
    }
}
