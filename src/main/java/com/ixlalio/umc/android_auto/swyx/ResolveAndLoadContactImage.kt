/*
 * Finds an image source for one contact, loads it with Coil, and stores the result as a 128-pixel
 * CarIcon in the screen's shared iconCache under contactId. For an employee, a non-empty cached
 * file comes first, then the bitmap fileId. For a phonebook contact, the resolved avatar URL is
 * used. Every failure path removes contactId from loadingContactIds, and the success path removes
 * it only after the icon is cached.
 */
package com.ixlalio.umc.android_auto.swyx

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap

import coil.Coil
import coil.request.ImageRequest
import coil.target.Target

import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.utils.common.interfaces.ContactItem
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umca.App

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SwyxAutoContactSearchScreen.resolveAndLoadContactImage(
    contact: ContactItem,
    contactId: String
) {
    try {
        val targetData: Any? = when (contact) {
            is EmployeeContact -> {
                val file = ImageToolsHelper.getContactImage(App.appContext, contact)
                if (file.exists() && file.length() > 0) {
                    file
                } else {
                    val fileId = contact.bitmap?.fileId
                    when {
                        fileId.isNullOrEmpty() -> null
                        fileId.startsWith("http://") || fileId.startsWith("https://") -> fileId
                        fileId.startsWith("/") -> {
                            val imageFile = File(fileId)
                            if (imageFile.exists() && imageFile.length() > 0) imageFile else null
                        }
                        else -> {
                            downloadEmployeeImage(contact, fileId)
                        }
                    }
                }
            }
            is PhonebookContact -> {
                // The avatar comes from getData first, then getFieldValue, then the avatar
                // property; an empty resolved URL counts as no image.
                val rawAvatar = contact.getData(PhonebookContact.AVATAR)
                    ?: contact.getFieldValue(PhonebookContact.AVATAR)
                    ?: contact.avatar
                resolveAvatarUrl(rawAvatar)
                    .takeIf { it.isNotEmpty() }
            }
            else -> null
        }

        // Without a source nothing is requested, so the loading mark is cleared here.
        if (targetData == null) {
            loadingContactIds.remove(contactId)
            return
        }

        // Hardware bitmaps are turned off so the drawable can be copied into a software ARGB_8888
        // bitmap for drawAvatar.
        val request = ImageRequest.Builder(carContext)
            .data(targetData)
            .size(128, 128)
            .allowHardware(false)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {}
                override fun onError(error: Drawable?) {
                    loadingContactIds.remove(contactId)
                }
                override fun onSuccess(result: Drawable) {
                    try {
                        val bitmap = result.toBitmap(128, 128, Bitmap.Config.ARGB_8888)
                        // The icon is cached and the refresh is scheduled only when drawAvatar
                        // hands back the finished bitmap.
                        AutoUIUtils.drawAvatar(carContext, bitmap, false) { finalBitmap ->
                            val carIcon = CarIcon.Builder(IconCompat.createWithBitmap(finalBitmap)).build()
                            SwyxAutoContactSearchScreen.iconCache[contactId] = carIcon
                            loadingContactIds.remove(contactId)
                            scheduleInvalidate()
                        }
                    } catch (e: Exception) {
                        Log.e("SwyxAutoContactSearch", "Error drawing avatar for $contactId", e)
                        loadingContactIds.remove(contactId)
                    }
                }
            })
            .build()

        // Enqueue does not wait for the image, so this function returns before any target callback
        // runs.
        withContext(Dispatchers.Main) {
            Coil.imageLoader(carContext).enqueue(request)
        }

    } catch (e: Exception) {
        Log.e("SwyxAutoContactSearch", "Error resolving avatar for contact $contactId", e)
        loadingContactIds.remove(contactId)
    }
}
