/*
 * Replaces the view model's call log list with the given list on whatever context the calling
 * coroutine runs in.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.CallLogData

internal class CallLogUpdateApplier(
    private val viewModel: DataViewModel,
    private val newList: List<CallLogData>
) {
    suspend operator fun invoke() {
        viewModel.callLogsFlow.value = newList
    }
}
