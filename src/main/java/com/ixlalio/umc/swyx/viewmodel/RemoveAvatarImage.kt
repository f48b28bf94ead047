/*
 * Deletes the avatar file on the server, then drops the cached contact image and clears the avatar
 * locally.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.util.Log

import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.swyx.utils.ImageToolsHelper

internal suspend fun SwyxProfileViewModel.removeAvatarImage(fileId: String) {
    try {
        Log.d(tag, "updateImage()")
        // With no token or no connector, the call returns quietly and changes nothing.
        val accessToken = SessionManager(context).getAccessToken() ?: return
        val response =
            SwyxLoginManager.restConnector?.deleteImage(accessToken, fileId) ?: return

        // A failed response leaves the cached image and avatar untouched.
        if (response.isSuccessful) {
            contact.value?.let { ImageToolsHelper.deleteContactImage(context, it) }
            updateAvatar(null)
        }
    } catch (e: Exception) {
        e.message?.let { Log.d(tag, it) }
    }
}
