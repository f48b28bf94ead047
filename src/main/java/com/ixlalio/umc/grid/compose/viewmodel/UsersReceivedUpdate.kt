/*
 * Replaces the roster contacts flow with received users, keeping the current value when the
 * received list is empty.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentRosterData

internal class UsersReceivedUpdate(
    private val data: List<RecentRosterData>,
    private val viewModel: DataViewModel
) {
    suspend operator fun invoke() {
        if (data.isNotEmpty()) {
            viewModel.rosterContactsFlow.value = data
        }
    }
}
