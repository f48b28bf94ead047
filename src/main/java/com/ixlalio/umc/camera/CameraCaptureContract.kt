package com.ixlalio.umc.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import java.io.File

/**
 * [ActivityResultContract] wrapper around [CameraCaptureActivity]. Callers
 * launch the camera capture surface for either photo or video mode and receive
 * the resulting file, or `null` if the capture was cancelled or the file is missing.
 */
class CameraCaptureContract : ActivityResultContract<CameraCaptureRequest, File?>() {
    override fun createIntent(context: Context, input: CameraCaptureRequest): Intent {
        return Intent(context, CameraCaptureActivity::class.java).apply {
            // Enum names go as strings and the activity parses them back with valueOf.
            putExtra(CameraCaptureActivity.EXTRA_MODE, input.mode.name)
            putExtra(CameraCaptureActivity.EXTRA_DEFAULT_LENS, input.defaultLens.name)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): File? {
        if (resultCode != Activity.RESULT_OK) return null
        val path = intent?.getStringExtra(CameraCaptureActivity.EXTRA_RESULT_PATH) ?: return null
        // A path whose file no longer exists gives null, the same as a cancel.
        return File(path).takeIf { it.exists() }
    }
}
