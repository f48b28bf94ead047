package com.ixlalio.umc.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galvevik.vera.R

// Shared, state-free composable lambdas used by the camera capture screen.
internal object ComposableSingletonsCameraCaptureScreenKt {

    // Close icon of the capture view.
    internal val captureCloseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            stringResource(R.string.camera_capture_close),
            tint = Color.White,
        )
    }

    // Switch camera icon.
    internal val switchCameraIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Cameraswitch,
            stringResource(R.string.camera_capture_switch),
            tint = Color.White,
        )
    }

    // "Retake" text button content.
    internal val retakeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.camera_capture_retake), color = Color.White)
    }

    // "Crop" text button content.
    internal val cropText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.camera_capture_crop), color = Color.White)
    }

    // "Cancel" text button content.
    internal val cancelCropText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = Color.White)
    }

    // Rotate icon of the crop view.
    internal val rotateIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.RotateRight,
            stringResource(R.string.camera_capture_rotate),
            tint = Color.White,
        )
    }

    // Apply crop icon.
    internal val confirmIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Check,
            stringResource(R.string.camera_capture_crop_apply),
            tint = Color.White,
        )
    }

    // Close icon of the preview view.
    internal val previewCloseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            stringResource(R.string.camera_capture_close),
            tint = Color.White,
        )
    }
}
