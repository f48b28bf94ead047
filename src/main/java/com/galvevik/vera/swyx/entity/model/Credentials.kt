/*
 * Holds a username and password and puts them in a map under the UserName and Password keys;
 * further credentials can be kept per integer key.
 */
package com.galvevik.vera.swyx.entity.model

/**
 * loginCredentials is declared in the body, so equals, hashCode, copy and toString leave it out.
 */
data class Credentials (var username: String = "", var password: String = ""){

    /**
     * Credentials of the login sites, keyed by [INTERNAL_CREDENTIAL].
     */
    val loginCredentials: MutableMap<Int, Credentials> = HashMap()

    fun getAuthCredentials(): HashMap<String, String> {
        val authMap = HashMap<String, String>()
        authMap[KEY_USERNAME] = username
        authMap[KEY_PASSWORD] = password
        return authMap
    }

    companion object {
        const val KEY_PASSWORD = "Password"
        const val KEY_USERNAME = "UserName"
        const val INTERNAL_CREDENTIAL = 0
    }
}
