/*
 * Handles a swiped-away voicemail: it drops the voicemail from the view model's list, deletes it,
 * refilters, and returns the swipe box to rest.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import com.ixlalio.umc.swyx.model.SwyxRecentItem
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel

internal suspend fun dismissVoicemailItem(
    viewModel: SwyxRecentsViewModel,
    recent: VoiceMessageItem,
    recentItem: SwyxRecentItem,
    dismissState: SwipeToDismissBoxState
) {
    // Does nothing if the list value is null.
    viewModel.recentsList.value?.remove(recent)
    // Throws ClassCastException unless recentItem is a VoiceMessageItem.
    viewModel.deleteVoiceMessage(recentItem as VoiceMessageItem)
    dismissState.reset()
    viewModel.filterRecents()
    dismissState.snapTo(SwipeToDismissBoxValue.Settled)
}
