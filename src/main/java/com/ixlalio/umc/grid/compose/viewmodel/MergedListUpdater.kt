package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.DataBundle
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Takes a [DataBundle], delegates to [DataViewModel.computeMergedList] for the
 * heavy work, then publishes the result.
 *
 * `ensureActive()` throws a `CancellationException` if the coroutine was
 * cancelled while the list was computed, so a stale merged list is not published.
 */
internal class MergedListUpdater(private val viewModel: DataViewModel) {
    /**
     * The cancellation check sits between computing and writing; placing it after the assignment
     * would let a cancelled run overwrite a newer list.
     */
    suspend operator fun invoke(bundle: DataBundle) {
        val merged = viewModel.computeMergedList(bundle)
        currentCoroutineContext().ensureActive()
        viewModel.mergedListFlow.value = merged
    }
}
