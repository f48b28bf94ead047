package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.callhistory.CallLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class CallLogsReceivedTask(
    private val viewModel: DataViewModel,
    private val newList: List<CallLog>
) {
    suspend operator fun invoke() {
        // Conversion runs on the caller's dispatcher, and only the finished list is published on
        // Main.
        val initList = newList.map { callLog -> viewModel.toCallLogData(callLog) }
        withContext(Dispatchers.Main) {
            viewModel.callLogsFlow.value = initList
        }
    }
}
