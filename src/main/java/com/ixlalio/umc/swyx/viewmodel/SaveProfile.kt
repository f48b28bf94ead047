/*
 * Pushes the current presence configuration to the backend with the stored access token, then
 * flags the profile as changed and leaves the screen. A missing token or connector returns
 * silently, and exceptions are only logged.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.util.Log
import androidx.navigation.NavController
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager

suspend fun SwyxProfileViewModel.saveProfile(navController: NavController) {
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
        // Reached only when the update call did not throw, so an exception leaves the flag and the
        // screen unchanged.
        _isProfileDataChanged.value = true
        navController.popBackStack()
    } catch (expn: Exception) {
        expn.message?.let { Log.d(tag, it) }
    }
}
