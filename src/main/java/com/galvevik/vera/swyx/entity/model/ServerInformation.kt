package com.galvevik.vera.swyx.entity.model

/**
 * Simple [Any] for storing information about our server.
 */
class ServerInformation(
    var serverUrl: String = "",
    var port: Int = 0)
