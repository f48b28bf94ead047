/*
 * Sends the current presence configuration to the backend with the stored access token, without
 * navigating or setting the change flag. A missing token or connector returns silently, and
 * exceptions are logged by message, so a null message logs nothing.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.util.Log
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager

suspend fun SwyxProfileViewModel.sendPresenceConfiguration() {
    try {
        Log.d(tag, "updatePresenceConfiguration()")
        // Prepare parameters
        val inputToken = SessionManager(context).getAccessToken() ?: return
        val restConnector = SwyxLoginManager.restConnector ?: return
        val inputPresenceConfigurationDto = presenceConfigurationDto.value
        // Send presence configuration to backend
        restConnector.updatePresenceConfiguration(
            inputToken,
            inputPresenceConfigurationDto)
    } catch (expn: Exception) {
        expn.message?.let { Log.d(tag, it) }
    }
}
