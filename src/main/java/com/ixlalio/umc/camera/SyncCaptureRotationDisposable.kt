/*
 * A disposable effect result whose dispose does nothing.
 */
package com.ixlalio.umc.camera

import androidx.compose.runtime.DisposableEffectResult

private class SyncCaptureRotationDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
