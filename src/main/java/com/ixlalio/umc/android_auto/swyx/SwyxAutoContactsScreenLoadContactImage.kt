/*
 * Finds an avatar source for a contact and hands it to Coil for loading. For employee contacts, a
 * cached image file is used first if it is non-empty. Otherwise the bitmap's fileId is used: as a
 * URL, as an on-disk path, or as something to download. For phonebook contacts, the avatar field
 * is turned into a URL. If no source is found or anything throws, the contact id is removed from
 * loadingContactIds. Otherwise a 128×128 request with software bitmaps is issued on the main
 * dispatcher.
 */
package com.ixlalio.umc.android_auto.swyx

import android.util.Log

import coil.request.ImageRequest

import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.utils.common.interfaces.ContactItem
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umca.App

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SwyxAutoContactsScreen.loadContactImage(
    contact: ContactItem,
    contactId: String,
    scope: CoroutineScope
) {
    try {
        // Typed Any? because the resolved source may be a File or a String URL, and Coil's data()
        // accepts either.
        val file: Any? = when (contact) {
            is EmployeeContact ->
                ImageToolsHelper.getContactImage(App.appContext, contact)
                    .takeIf { it.exists() && it.length() > 0L }
                    ?: contact.bitmap?.fileId
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { fileId ->
                            // Remote URLs are loaded directly, absolute paths from disk, anything else is downloaded
                            when {
                                fileId.startsWith("http://") ||
                                fileId.startsWith("https://") -> fileId

                                // An absolute path is used only if the file exists and is
                                // non-empty; otherwise this branch yields null and no download is
                                // tried.
                                fileId.startsWith("/") ->
                                    File(fileId).takeIf { it.exists() && it.length() > 0L }

                                else ->
                                    downloadEmployeeImage(contact, fileId)
                            }
                        }

            is PhonebookContact -> {
                // The first non-null of getData, getFieldValue and the avatar property wins.
                val rawAvatar =
                    contact.getData(PhonebookContact.AVATAR)
                        ?: contact.getFieldValue(PhonebookContact.AVATAR)
                        ?: contact.avatar

                // An empty resolved URL is turned into null, so it takes the same early return as
                // a missing avatar.
                resolveAvatarUrl(rawAvatar)
                .ifEmpty { null }
            }

            else -> null
        }

        // With no source, the loading marker is cleared and no request is built.
        if (file == null) {
            loadingContactIds.remove(contactId)
            return
        }

        val request = ImageRequest.Builder(carContext)
            .data(file)
            .size(128, 128)
            .allowHardware(false)
            .target(SwyxAutoContactsScreenLoadContactImageTarget(this, contactId, this, contactId, scope))
            .build()

        // The request is issued on the main dispatcher, whatever dispatcher this suspend function
        // was called on.
        withContext(Dispatchers.Main) {
            loadImageSafely(request)
        }
    } catch (e: Exception) {
        // Any failure while resolving is logged, and the loading marker is cleared, just as on the
        // no-source path.
        Log.e("SwyxAutoContactsScreen", "Error resolving avatar for contact $contactId", e)
        loadingContactIds.remove(contactId)
    }
}
