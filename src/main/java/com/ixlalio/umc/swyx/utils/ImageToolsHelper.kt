/*
 * Maps each contact to a JPEG path under filesDir/contactimg, deletes that file, turns files into
 * Uris, and decodes cached images into Bitmaps. The filename joins "c", an internal contact id,
 * the site id, and either the last path segment of an https image id or the raw image id plus
 * ".jpg". getContactImage creates the directory when it is missing, but deleteContactImage only
 * acts when the directory already exists.
 */
package com.ixlalio.umc.swyx.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import java.io.File

object ImageToolsHelper {
    private const val LOCAL_IMG_MODE = "r"
    private const val HTTPS_PREFIX = "https"
    private const val NO_SITE_ID = "_no_site_id_"
    private const val IMAGE_PREFIX = "c"
    private const val IMAGE_SUFFIX = ".jpg"
    private const val IMAGE_DIR = "contactimg"

    fun extractImageUri(imageFile: File?) : Uri {
        if(imageFile != null && imageFile.exists()) {
            Log.d("File for uri ", imageFile.toString())
        }
        // A null file gives Uri.EMPTY; a missing file still gets a file Uri, and existence only
        // decides whether the path is logged.
        return if (imageFile != null) Uri.fromFile(imageFile) else Uri.EMPTY
    }

    fun getContactImage(context: Context, contact: EmployeeContact): File {
        val contactImageDir = File(context.filesDir, IMAGE_DIR)
        if (!contactImageDir.exists()) {
            contactImageDir.mkdir()
        }

        // Only the path is built here; the image file itself is neither created nor checked.
        return File(contactImageDir, getContactImageFilename(contact))
    }

    fun deleteContactImage(context: Context, contact: EmployeeContact) {
        val contactImageDir = File(context.filesDir, IMAGE_DIR)
        if (contactImageDir.exists()) {
            File(contactImageDir, getContactImageFilename(contact)).delete()
        }
    }

    private fun getContactImageFilename(contact: EmployeeContact): String {
        val filename = StringBuilder()
        filename.append(IMAGE_PREFIX)

        filename.append(generateInternalContactId(contact, SwyxContactListViewModel.ContactSource.SWYX))
        filename.append(contact.siteId)

        val bitmapFileId = contact.bitmap?.fileId
        if (bitmapFileId != null  && bitmapFileId.startsWith(HTTPS_PREFIX)) {
            // Just extract image file name from https link
            val startPosition = bitmapFileId.lastIndexOf("/") + 1
            filename.append(bitmapFileId.substring(startPosition))
        } else {
            // A null image id leaves only the ".jpg" suffix after the contact part.
            if (contact.bitmap?.fileId != null) {
                filename.append(contact.bitmap?.fileId)
            }

            // Append suffix in case it's ID only
            filename.append(IMAGE_SUFFIX)
        }

        return filename.toString()
    }

    private fun generateInternalContactId(
        contact: com.galvevik.vera.swyx.entity.model.EmployeeContact,
        source: SwyxContactListViewModel.ContactSource
    ): String {
        // Only SWYX is passed in here, so the real site id, or NO_SITE_ID when it is null, is
        // always used.
        val siteIdString: String = contact.siteId?.toString() ?: NO_SITE_ID
        return contact.employeeId.toString() +
                (if (source == SwyxContactListViewModel.ContactSource.SWYX) siteIdString else NO_SITE_ID) +
                source
    }

    fun getBitmapFromCache(path: String?): Bitmap? {
        if (!path.isNullOrEmpty()) {
            val file = File(path)
            if (file.exists()) {
                // decodeFile returns null when the file cannot be decoded, so callers see the same
                // result as for a missing path.
                return BitmapFactory.decodeFile(file.absolutePath)
            }
        }
        return null
    }
}
