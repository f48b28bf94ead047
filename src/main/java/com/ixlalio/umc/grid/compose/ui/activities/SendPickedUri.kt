/*
 * Copies a picked URI into a temp file and routes it by MIME type to image, video or generic file
 * sending.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.net.Uri
import com.ixlalio.umc.photo_picker.asTempFile
import com.ixlalio.umc.photo_picker.displayName

internal suspend fun ColigoMessagesActivity.sendPickedUri(
    selectedUri: Uri,
) {
    val pickedFile = selectedUri.asTempFile(applicationContext)
    val contentType = applicationContext.contentResolver.getType(selectedUri)

    when {
        // Matches on the prefix of the resolver's MIME type, so image/png lands here; a null type
        // falls through to the file branch.
        contentType?.startsWith("image") == true -> {
            sendImageMessage(pickedFile)
        }

        contentType?.startsWith("video") == true -> {
            sendVideoMessage(pickedFile)
        }

        else -> {
            sendFileMessage(
                file = pickedFile,
                originalName = selectedUri.displayName(applicationContext),
            )
        }
    }
}
