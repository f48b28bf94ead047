/*
 * Replaces the whole call-log list in the view model's flow with the supplied data.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.CallLogData

internal class RemoveCallSummaryUpdate(
    private val viewModel: DataViewModel,
    private val newData: List<CallLogData>
    ) {
    suspend operator fun invoke() {
        // There is no dispatcher switch or empty check here, unlike the roster updates.
        viewModel.callLogsFlow.value = newData
    }
}
