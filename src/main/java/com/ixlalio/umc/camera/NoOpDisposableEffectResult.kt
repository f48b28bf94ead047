/*
 * A disposable effect result whose dispose does nothing, for effects with nothing to release.
 */
package com.ixlalio.umc.camera

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
