/*
 * Copies a picked content URI into a temp file and sends it as a file message under its display
 * name, reporting any failure with a log entry and a short toast.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.net.Uri
import android.widget.Toast
import com.galvevik.vera.R
import com.ixlalio.umc.photo_picker.asTempFile
import com.ixlalio.umc.photo_picker.displayName
import com.ixlalio.umc.utils.common.Logger
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun ColigoMessagesActivity.sendPickedFile(
    uri: Uri,
) {
    try {
        val file = uri.asTempFile(applicationContext, "file")
        sendFileMessage(
            file = file,
            originalName = uri.displayName(applicationContext),
        )
    } catch (exception: Exception) {
        // Cancellation is rethrown so that it is not handled as a copy failure.
        if (exception is CancellationException) throw exception
        Logger.e("Chat file picker copy failed", exception)
        Toast.makeText(this, R.string.chat_file_picker_error, Toast.LENGTH_SHORT).show()
    }
}
