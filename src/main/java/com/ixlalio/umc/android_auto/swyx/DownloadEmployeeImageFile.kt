/*
 * Downloads an employee's avatar over REST and writes it to the file that
 * ImageToolsHelper.getContactImage gives for that contact, then returns that file. It returns null
 * when there is no access token or REST connector, when the body is missing or empty, or when an
 * exception is thrown; it logs only the exception case.
 */
package com.ixlalio.umc.android_auto.swyx

import android.util.Log

import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umca.App

import java.io.File
import java.io.FileOutputStream

private suspend fun downloadEmployeeImageFile(contact: EmployeeContact, fileId: String): File? {
    return try {
        val sessionManager = SessionManager(App.appContext)
        val accessToken = sessionManager.getAccessToken() ?: return null
        val restConnector = SwyxLoginManager.restConnector ?: return null

        val file = ImageToolsHelper.getContactImage(App.appContext, contact)
        val response = restConnector.getFile(accessToken, fileId)
        val bytes = response.body()?.bytes()
        // An empty body is never written, so the target file is not opened in that case.
        if (bytes != null && bytes.isNotEmpty()) {
            FileOutputStream(file).use { it.write(bytes) }
            file
        } else {
            null
        }
    } catch (e: Exception) {
        Log.e("SwyxAutoContactSearch", "Error downloading avatar for ${contact.id}", e)
        null
    }
}
