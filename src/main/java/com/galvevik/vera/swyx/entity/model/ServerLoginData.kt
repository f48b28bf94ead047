package com.galvevik.vera.swyx.entity.model

/**
 * Fields start as empty strings and AUTOMATIC mode rather than null.
 */
class ServerLoginData() {

    constructor(serverInternal: String, serverExternal: String, username: String, password: String) : this() {
        this.serverInternal = serverInternal
        this.serverExternal = serverExternal
        this.username = username
        this.password = password
    }

    /**
     * The name of the user to be logged in.
     */
    var username: String = ""

    /**
     * The password of the user to be logged in.
     */
    var password: String = ""

    /**
     * The mode of operation of the swyx server.
     */
    var serverMode = ServerMode.AUTOMATIC

    /**
     * The address of the internal server responsible for the user.
     */
    var serverInternal: String = ""

    /**
     * The address of the external server responsible for the user.
     */
    var serverExternal: String = ""

    /**
     * Password is left out so that printing or logging this object does not reveal it. Any new
     * secret field should be left out too.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ServerLoginData{")
        sb.append("username='").append(username).append('\'')
        sb.append(", serverMode='").append(serverMode).append('\'')
        sb.append(", serverInternal='").append(serverInternal).append('\'')
        sb.append(", serverExternal='").append(serverExternal).append('\'')
        sb.append('}')
        return sb.toString()
    }
}
