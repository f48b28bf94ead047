/*
 * Reads and writes the server login settings kept by PreferencesManagerImpl. A read builds a fresh
 * ServerLoginData, and a write copies its fields back. Each call creates its own
 * PreferencesManagerImpl from the passed context. All three functions are synchronized on this
 * singleton, so a read cannot interleave with a write or a password removal made through them.
 */
package com.galvevik.vera.swyx.repository.datastorage

import android.content.Context
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.entity.model.ServerMode
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl

object ServerLoginDataProvider {

    @Synchronized
    fun getSwyxLoginData(context: Context): ServerLoginData {
        val preferencesManager = PreferencesManagerImpl(context)
        val serverLoginData = ServerLoginData()
        // orEmpty turns missing values into "", so the returned object holds no null in these four
        // string fields.
        serverLoginData.username =  preferencesManager.userName.orEmpty()
        serverLoginData.password = preferencesManager.password.orEmpty()
        serverLoginData.serverInternal =
            preferencesManager.internalMasterServer.orEmpty()
        serverLoginData.serverExternal =
            preferencesManager.externalMasterServer.orEmpty()
        // When fromValue yields null for the stored value, the mode falls back to AUTOMATIC.
        serverLoginData.serverMode =  ServerMode.fromValue(preferencesManager.serverMode) ?: ServerMode.AUTOMATIC
        return serverLoginData
    }

    @Synchronized
    fun setSwyxLoginData(serverLoginData: ServerLoginData, context: Context) {
        val preferencesManager = PreferencesManagerImpl(context)
        with(preferencesManager){
            userName = serverLoginData.username
            password = serverLoginData.password
            internalMasterServer  = serverLoginData.serverInternal
            externalMasterServer  = serverLoginData.serverExternal
            setServerMode(serverLoginData.serverMode)
        }
    }

    @Synchronized
    fun removePassword(context: Context) {
        val preferencesManager = PreferencesManagerImpl(context)
        // Only the password is cleared, by storing an empty string; user name, servers and mode
        // stay as they were.
        preferencesManager.password = ""
    }
}
