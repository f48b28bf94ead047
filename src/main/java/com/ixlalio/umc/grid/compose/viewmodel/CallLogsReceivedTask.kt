/*
 * Converts received call logs with the view model's mapper, then publishes the converted list to
 * the view model's call log flow on the main dispatcher.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.callhistory.CallLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CallLogsReceivedTask(
    private val viewModel: DataViewModel,
    private val newList: List<CallLog>
) {
    suspend operator fun invoke() {
        val initList = newList.map { callLog -> with(viewModel) { callLog.toCallLogData() } }
        // The mapping above runs on the caller's dispatcher; only the assignment moves to Main.
        withContext(Dispatchers.Main) {
            viewModel.callLogsFlow.value = initList
        }
    }
}
