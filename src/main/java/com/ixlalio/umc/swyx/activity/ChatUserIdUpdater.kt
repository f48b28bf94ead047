/*
 * Syncs the server's chat user id with the given one, then calls connectGrid on the activity. If
 * the id matches the locally stored one, the run stops early without connecting. Otherwise it
 * reads the server configuration and writes the id only if it differs. The id is cached locally
 * only after the write succeeds.
 */
package com.ixlalio.umc.swyx.activity

import android.util.Log
import com.galvevik.vera.swyx.entity.data.ChatConfigurationDto
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umca.App

internal class ChatUserIdUpdater(
    private val chatUserId: String?,
    private val activity: SwyxMainActivity
) {
    suspend fun run() {
        if (chatUserId == DataStoreManager.getStringSync("swyx_user_chat_id", "")) {
            Log.d(
                activity.tag,
                "Stored CHAT ID is the same as one on Grid, no update needed"
            )
            return
        }
        // A missing token, connector or response body ends the run silently, and connectGrid is
        // not called.
        val token = SessionManager(App.appContext).getAccessToken() ?: return
        val restConnector = SwyxLoginManager.restConnector ?: return
        val configResponse = restConnector.getChatConfiguration(token)
        val config = configResponse?.body() ?: return
        Log.d(activity.tag, "CHAT ID set on server is ${config.chatUserId}")
        if (config.chatUserId == chatUserId) {
            Log.d(activity.tag, "CHAT ID is the same")
            activity.connectGrid()
            return
        }
        val newConfig = ChatConfigurationDto()
        newConfig.chatUserId = chatUserId
        val setResponse = restConnector.setChatConfiguration(token, newConfig)
        if (setResponse?.isSuccessful == true) {
            Log.d(activity.tag, "CHAT ID set successfully")
            // A null id is stored as an empty string.
            DataStoreManager.putStringSync("swyx_user_chat_id", chatUserId ?: "")
        } else {
            Log.d(activity.tag, "CHAT ID set failed")
        }
        activity.connectGrid()
    }
}
