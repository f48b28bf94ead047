/*
 * Renders one row of a lazy list of recent call items: a date separator becomes a date header and
 * a call log entry becomes a call row. The class is built once with the item list, the details
 * fragment, the nav controller and a permissions state, then invoked once per index. Most row
 * callbacks are empty and several flags are fixed to false. The only callback that does anything
 * opens the transcription through the fragment.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.ixlalio.umc.grid.compose.ui.screens.recents.CallLogRow
import com.ixlalio.umc.grid.compose.ui.screens.recents.DateItem
import com.ixlalio.umc.grid.compose.ui.screens.recents.resolveRecentAvatarUrl
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.grid.compose.viewmodel.recent.ShomiPermissions

/**
 * The list is held by reference, and lookups read it when invoke runs, so it must match the item
 * count given to the lazy list.
 */
class ShomiContactItemContent(
    private val items: List<RecentListItem>,
    private val fragment: ColigoShomiDetailsFragment,
    private val navController: NavController,
    private val shomiPermissionsDelegate: State<ShomiPermissions>
) {
    /**
     * shomiPermissionsDelegate.value is read during composition, so a change to that state
     * recomposes the row with the new enabled and transcription flags.
     */
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, for example index 5 on a
        // five-item list.
        val item = items[index]
        // Any RecentListItem subtype other than these two renders nothing. The avatar comes from
        // the roster URL and the local contact avatar string. The Shomi flag is true only when
        // nonUserExtensionData exists and reports isShomi.
        when (item) {
            is RecentListItem.DateSeparator -> DateItem(item)
            is RecentListItem.CallLogItem -> CallLogRow(
                item.model.name,
                item.model.time,
                "",
                false,
                {},
                item.model.isAnswered,
                false,
                null,
                {},
                {},
                item.model.callBackNumber,
                item.model.pickedUpCaller,
                item.model.direction,
                false,
                "",
                item.model.callRecordingId,
                item.model.rosterData,
                resolveRecentAvatarUrl(item.model.rosterData?.avatarUrl, item.model.localContactData?.avatar?.toString()),
                item.model.isTranscriptionAvailable,
                {},
                fragment.mediaViewModel,
                { fragment.navigateToTranscriptionFragment(item.model.id, navController) },
                item.model.showHourglass,
                {},
                shomiPermissionsDelegate.value.enabled,
                shomiPermissionsDelegate.value.canShowTranscription,
                {},
                false,
                item.model.nonUserExtensionData?.isShomi == true,
                item.model.cType,
                item.model.answeredBy?.name,
                item.model.country,
                item.model.forwardedTo
            )
        }
    }
}
