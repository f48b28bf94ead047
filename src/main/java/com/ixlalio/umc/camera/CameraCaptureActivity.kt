/*
 * Hosts the Compose camera screen as its own activity for CameraCaptureContract. It reads the
 * requested mode and lens from the launching intent and shows CameraCaptureScreen. It finishes
 * with RESULT_OK and the captured file's absolute path, or with RESULT_CANCELED. The extras carry
 * enum names that the contract writes and this activity parses back, so both sides depend on the
 * same keys.
 */
package com.ixlalio.umc.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleOwner
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import java.io.File

/**
 * Camera capture screen (photo + video). Returns the captured file's absolute
 * path via [EXTRA_RESULT_PATH].
 */
class CameraCaptureActivity : AppCompatActivity() {
    /**
     * These extra keys are shared with CameraCaptureContract. Mode and lens carry enum names, and
     * the result carries an absolute file path.
     */
    companion object {
        const val EXTRA_MODE = "camera_capture_mode"
        const val EXTRA_DEFAULT_LENS = "camera_capture_default_lens"
        const val EXTRA_RESULT_PATH = "camera_capture_result_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw edge-to-edge
        EdgeToEdgeHelper.apply(this)
        // Light (white) status-bar and navigation-bar icons over the camera view.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // Missing or unknown values fall back instead of failing. For example, an EXTRA_MODE of
        // "AUDIO" makes valueOf throw, runCatching turns that into null, and the mode becomes
        // PHOTO. A missing lens becomes REAR.
        val request = CameraCaptureRequest(
            mode = intent.getStringExtra(EXTRA_MODE)
                ?.let { runCatching { CameraCaptureMode.valueOf(it) }.getOrNull() }
                ?: CameraCaptureMode.PHOTO,
            defaultLens = intent.getStringExtra(EXTRA_DEFAULT_LENS)
                ?.let { runCatching { CameraLens.valueOf(it) }.getOrNull() }
                ?: CameraLens.REAR,
        )
        setContent {
            // The theme comes from a fixed build-name lookup, not from the intent.
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                CameraCaptureScreen(
                    lifecycleOwner = this,
                    mode = request.mode,
                    defaultLens = request.defaultLens,
                    onCaptured = { file -> finishWithResult(file) },
                    onCancel = {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    },
                )
            }
        }
    }

    /**
     * Only the path is returned, not the file contents. The contract turns the path back into a
     * File and yields null if that file no longer exists.
     */
    private fun finishWithResult(file: File) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_PATH, file.absolutePath))
        finish()
    }
}
