/*
 * Serves as a Compose effect's cleanup, detaching the given observer from the owner's lifecycle
 * when disposed.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ColigoSettingsFragmentLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Without this removal the observer would keep receiving lifecycle events.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
