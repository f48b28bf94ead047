package com.galvevik.vera.swyx.entity.model

class Credentials (val username: String, val password: String){

    /**
     * Returns a new map on each call, keyed "UserName" and "Password", with the plain values.
     */
    fun getAuthCredentials(): HashMap<String, String> {
        val authMap = HashMap<String, String>()
        authMap[KEY_USERNAME] = username
        authMap[KEY_PASSWORD] = password
        return authMap
    }

    companion object {
        const val KEY_PASSWORD = "Password"
        const val KEY_USERNAME = "UserName"
    }
}
