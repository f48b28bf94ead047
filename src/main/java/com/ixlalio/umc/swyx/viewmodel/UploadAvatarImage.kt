/*
 * Uploads a new avatar image body to the backend and reverts the avatar to previousUri through
 * updateAvatar when the connector is missing, the upload fails or an exception is thrown.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.net.Uri
import android.util.Log
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import okhttp3.RequestBody

suspend fun SwyxProfileViewModel.uploadAvatarImage(
    previousUri: Uri,
    requestBody: RequestBody,
) {
    try {
        Log.d(tag, "updateImage()")
        // Without a token it returns before updateAvatar is ever called.
        val inputToken = SessionManager(context).getAccessToken() ?: return
        val body = requestBody
        val uri = previousUri

        val restConnector = SwyxLoginManager.restConnector
        if (restConnector == null) {
            Log.e(tag, "RestConnector is null after login")
            updateAvatar(uri)
            return
        }

        // The response may be null, and the check below treats null like an unsuccessful status.
        val response = restConnector.updateImage(inputToken, body)
        // Restore the previous avatar when the upload did not succeed
        if (response?.isSuccessful != true) {
            Log.e(tag, "updateImage() failed: ${response?.message()}")
            updateAvatar(uri)
        }
    } catch (e: Exception) {
        Log.e(tag, "updateImage() failed with exception: ${e.message}")
        updateAvatar(previousUri)
    }
}
