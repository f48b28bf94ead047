/*
 * Cleans up a lifecycle-bound effect when it leaves composition. It detaches the observer from the
 * owner's lifecycle and then cancels the job held in the shared state.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class CallQualityGraceDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val callQualityGraceJobDelegate: MutableState<Job?>
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The state is read at disposal time, so a job stored after creation is still cancelled.
        val callQualityGraceJob by callQualityGraceJobDelegate
        callQualityGraceJob?.cancel()
    }

}
