/*
 * Declares the actions a host provides so chat message UI can download or open file, image and
 * video messages through a storage permission check, and can launch the photo picker, file chooser
 * or camera capture.
 */
package com.ixlalio.umc.grid.compose.ui.callbacks

import androidx.activity.result.contract.ActivityResultContracts
import com.galvevik.vera.grid.chat.ChatMessage
import com.ixlalio.umc.camera.CameraCaptureMode

/**
 * Callback to request storage permission to download message.
 */
interface CheckStoragePermissionCallback {
    fun checkStoragePermissionToDownloadMessage(message: ChatMessage)
    fun openFileViewerWithPermissionCheck(message: ChatMessage)
    fun openImageViewerWithPermissionCheck(message: ChatMessage)
    fun openVideoViewerWithPermissionCheck(message: ChatMessage)

    fun openPhotoPicker(type: ActivityResultContracts.PickVisualMedia.VisualMediaType)
    fun openFileChooser()
    /**
     * Callers that leave out the mode get photo capture, because PHOTO is the default.
     */
    fun openCameraCapture(mode: CameraCaptureMode = CameraCaptureMode.PHOTO)
}
