/*
 * Downloads one employee's avatar through the Swyx REST connector and writes it to the contact's
 * image file, returning that file or null.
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

internal class EmployeeImageDownloader(
    private val contact: EmployeeContact,
    private val fileId: String,
) {
    suspend operator fun invoke(): File? {
        return try {
            val sessionManager = SessionManager(App.appContext)
            // With no access token or no connector, no request is made and the result is null.
            val token = sessionManager.getAccessToken() ?: return null
            val connector = SwyxLoginManager.restConnector ?: return null

            val file = ImageToolsHelper.getContactImage(App.appContext, contact)
            val response = connector.getFile(token, fileId)
            val bytes = response.body()?.bytes() ?: return null
            // An empty body counts as a failure, and the file is not opened for writing.
            if (bytes.isEmpty()) return null

            FileOutputStream(file).use { it.write(bytes) }
            file
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading avatar for ${contact.id}", e)
            null
        }
    }

    private companion object {
        const val TAG = "SwyxAutoContactsScreen"
    }
}
