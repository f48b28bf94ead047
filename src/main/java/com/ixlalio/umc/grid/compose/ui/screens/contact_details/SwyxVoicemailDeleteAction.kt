/*
 * Deletes a voice message from the contact's recent list and then resynchronises that list.
 * Playback stops first, the server delete runs next, the item leaves the local list, and the list
 * is fetched again.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.content.Context
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.swyx.model.SwyxRecentItem
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.swyx.viewmodel.SwyxContactDetailsViewModel

internal class SwyxVoicemailDeleteAction(
    private val mediaPlayerViewModel: MediaPlayerViewModel,
    private val viewModel: SwyxContactDetailsViewModel,
    private val recentItem: SwyxRecentItem,
    private val context: Context,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        mediaPlayerViewModel.stop()
        viewModel.deleteVoiceMessage(
            recentItem as VoiceMessageItem,
            context
        )
        // Removal from the local list happens only when the list is non-null.
        viewModel.list.value?.let {
            it.remove(recentItem)
        }
        // If the deleted row was the open one, -1 records that no row is open, the same value the
        // play action uses for collapse.
        if (viewModel.previouslyOpenedVoicemailItemIndex.value != null && viewModel.previouslyOpenedVoicemailItemIndex.value == index) {
            viewModel.previouslyOpenedVoicemailItemIndex.value = -1
        }
        viewModel.fetchRecentCallList(context)
    }
}
