/*
 * Renders one row of the recents list by index, either as a date header or as a call log card
 * wired to the recent, data and media view models. For a call row it works out whether the row is
 * expanded and whether its extension data is marked Shomi. It then hands the card callbacks for
 * tap, info, message and voicemail delete, which route to navigation, roster profile loading or
 * deletion. All state comes from the RecentUiState and view models passed in at construction.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentUiState
import com.ixlalio.umc.grid.compose.viewmodel.recent.ShomiPermissions
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umc.media_player.MediaPlayerViewModel

/**
 * Content of one row in the recents list: a date separator or a call log card.
 */
class RecentItemContent(
    private val items: List<RecentListItem>,
    private val state: RecentUiState,
    private val mediaViewModel: MediaPlayerViewModel,
    private val dataViewModel: DataViewModel,
    private val viewModel: RecentViewModel,
    private val navController: NavController,
    private val activity: ColigoMainActivity,
    private val scaffoldState: ScaffoldState,
    private val onDownloadAudio: (String?) -> Unit,
    private val callBannerViewModel: CallBannerViewModel,
    private val onDownloadCallRecording: (String) -> Unit,
    private val shomiPermissions: ShomiPermissions
) {

    /**
     * Called per lazy-list slot; scope is accepted but not used in the body.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, since the list is read by position with no bounds check.
        when (val item = items[index]) {
            is RecentListItem.DateSeparator -> DateItem(item)
            is RecentListItem.CallLogItem -> {
                // The state holds a single expandedKey, so at most one row whose stableKey matches
                // it renders as expanded and every other row gets false.
                val isExpanded = state.expandedKey == item.stableKey
                // Null extension data counts as not Shomi, so isShomi is only read on a
                // present value.
                val isShomi =
                    item.model.nonUserExtensionData != null && item.model.nonUserExtensionData.isShomi

                CallLogCard(
                    isExpanded = isExpanded,
                    onClickCall = RecentItemTapAction(
                        item = item,
                        state = state,
                        mediaViewModel = mediaViewModel,
                        dataViewModel = dataViewModel,
                        isShomi = isShomi,
                        viewModel = viewModel,
                        navController = navController
                    ),
                    state = state,
                    onClickInfo = {
                        if (!FlavorHelper.isSmartMobileApp()) {
                            // The null check on rosterData and roster lets the next lines read
                            // roster.id without safe calls; rows without a roster skip the profile
                            // load.
                            if (item.model.rosterData?.roster != null) {
                                // The row's model id is saved before the profile of the roster id
                                // is requested, so the two ids can differ.
                                viewModel.saveSelectedRosterUserId(item.model.id)
                                activity.grid.profileManager.getProfile(item.model.rosterData.roster.id)
                            }
                            // The actions menu opens whether or not a roster exists, but the whole
                            // info action does nothing in the smart mobile flavor.
                            viewModel.showCallActionsMenuForItemId(item.model.id)
                        }
                    },
                    onClickMessage = {
                        if (item.model.nonUserExtensionData != null && item.model.nonUserExtensionData.isShomi) {
                            // This repeats the isShomi test inside the lambda, so the message
                            // action follows the same split as the tap action.
                            viewModel.navigateToShomiDetailsFragment(navController)
                        } else {
                            val rosterData = item.model.rosterData
                            val localContactData = item.model.localContactData
                            val phonebookData = item.model.phonebookData
                            val nonUserExtensionData = item.model.nonUserExtensionData
                            // The call back number, not a stored contact number, is what the
                            // details screen receives as the other party's number.
                            val otherLegNumber =
                                item.model.callBackNumber
                            val otherLegFullName = item.model.name
                            viewModel.navigateToRosterContactDetails(
                                otherLegFullName,
                                otherLegNumber,
                                false,
                                localContactData,
                                rosterData,
                                navController,
                                phonebookData,
                                nonUserExtensionData
                            )
                        }
                    },
                    recentViewModel = viewModel,
                    navController = navController,
                    scaffoldState = scaffoldState,
                    item = item,
                    onDownloadAudio = onDownloadAudio,
                    mediaViewModel = mediaViewModel,
                    callBannerViewModel = callBannerViewModel,
                    onDownloadCallRecording = onDownloadCallRecording,
                    onDeleteVoicemail = {
                        val id = item.model.voicemailId ?: ""
                        if (id.isNotEmpty()) {
                            // A null voicemailId becomes an empty string and skips deletion;
                            // otherwise the id must be numeric text because it is converted with
                            // toInt.
                            viewModel.deleteVoicemail(id.toInt()) {
                                // The callback removes the voicemail by its string id first, then
                                // clears the expanded row, so the card collapses only after it
                                // leaves the data.
                                dataViewModel.removeVoicemail(id)
                                dataViewModel.closeExpandedItem()
                            }
                        }
                    },
                    shomiPermissions = shomiPermissions
                )
            }
        }
    }
}
