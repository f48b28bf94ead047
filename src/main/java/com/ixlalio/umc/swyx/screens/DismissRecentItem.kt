/*
 * Removes a swiped recent call from the in-memory list and through the view model, refilters the
 * list, and then resets the swipe state.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import com.ixlalio.umc.swyx.model.CallHistoryItem
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel

suspend fun dismissRecentItem(
    viewModel: SwyxRecentsViewModel,
    recent: CallHistoryItem,
    dismissState: SwipeToDismissBoxState,
) {
    // This step is skipped when the list value is null.
    viewModel.recentsList.value?.remove(recent)
    viewModel.deleteRecentItem(recent)
    viewModel.filterRecents()
    // Snapping to Settled clears the dismissed position.
    dismissState.snapTo(SwipeToDismissBoxValue.Settled)
}
