/*
 * Signs the user out. On the calling thread it clears the login, both session tokens, the
 * signed-in flag and the user profile, then stops the initialization service and tells the car UI.
 * An IO coroutine then releases the cloud connector, closes and deletes the local app database,
 * and wipes the grid stores. logout returns before that background work ends, so code that runs
 * next may still find data on disk.
 */
package com.ixlalio.umc.swyx.utils

import android.content.Context
import android.util.Log
import com.galvevik.vera.grid.auth.AuthModelProvider
import com.galvevik.vera.grid.callhistory.CallLogHelper
import com.galvevik.vera.grid.callhistory.CallLogProvider
import com.galvevik.vera.grid.chat.client.ChatMessageProvider
import com.galvevik.vera.grid.chatroom.ChatRoomProvider
import com.galvevik.vera.grid.phonebook.PhonebookProvider
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.swyx.SwyxUserProfileManager
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.android_auto.utils.AutoEventManager
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent
import com.ixlalio.umc.services.InitializationService
import com.ixlalio.umca.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object LogoutUtils {
    fun logout(context: Context) {
        SwyxLoginManager.clearLogin()
        SessionManager(App.appContext).resetAccessToken()
        PreferencesManagerImpl(App.appContext).isSignedIn = false
        SessionManager(App.appContext).resetSipRegisterToken()
        SwyxUserProfileManager.removeUserProfile()
        InitializationService.terminate(App.appContext)
        AutoEventManager.sendEvent(AutoMessageEvent.Logout)
        // The scope is created per call and not kept, so nothing can cancel or wait for this
        // cleanup.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SwyxLoginManager.releaseCloudConnectorConnection()
                // The shared instance is closed and cleared before its file is deleted, so later
                // access has to build a new one.
                SwyxAppDatabase.closeAndClearInstance()
                context.deleteDatabase("swyx_app_db")
            } catch (e: Exception) {
                Log.e("Logout", "Database wipe failed", e)
            }
            // Outside the try block, so the grid wipe still runs after a failed database wipe, and
            // its own exceptions are not caught here.
            resetGridDatabase()
        }
    }

    fun resetGridDatabase() {
        Log.d("Logout", "Delete Grid database")
        AuthModelProvider.INSTANCE.deleteModel()
        ChatMessageProvider.INSTANCE.deleteAllChatMessages()
        RosterProvider.INSTANCE.delete(null)
        PhonebookProvider.INSTANCE.delete(null)
        ChatRoomProvider.INSTANCE.delete(null)
        CallLogProvider.INSTANCE.delete(null)
        CallLogHelper.getInstance().reset()
    }
}
