/*
 * Decides what tapping a recents row does. Rows with a voicemail go to the data view model by key,
 * and playback stops first if that row is the expanded one. Other rows open a details screen: the
 * Shomi screen when isShomi is set, otherwise roster contact details built from the row's model.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import androidx.navigation.NavController

import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentUiState
import com.ixlalio.umc.media_player.MediaPlayerViewModel

class RecentItemTapAction(
    private val item: RecentListItem,
    private val state: RecentUiState,
    private val mediaViewModel: MediaPlayerViewModel,
    private val dataViewModel: DataViewModel,
    private val isShomi: Boolean,
    private val viewModel: RecentViewModel,
    private val navController: NavController
) : () -> Unit {

    override fun invoke() {
        // The cast throws if item is not a CallLogItem. A voicemailId equal to the text "null"
        // counts as no voicemail, the same as a real null.
        if ((item as com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem.CallLogItem).model.voicemailId != null
            && item.model.voicemailId != "null"
        ) {
            if (item.stableKey == state.expandedKey) {
                mediaViewModel.stop()
            }
            dataViewModel.onItemTapped(item.stableKey)
            return
        }
        if (isShomi) {
            viewModel.navigateToShomiDetailsFragment(navController)
        } else {

            viewModel.navigateToRosterContactDetails(
                item.model.name,
                item.model.callBackNumber,
                false,
                item.model.localContactData,
                item.model.rosterData,
                navController,
                item.model.phonebookData,
                item.model.nonUserExtensionData
            )
        }
    }
}
