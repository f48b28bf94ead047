/*
 * Stops playback, asks the caller to delete the voicemail by its id as a string, then collapses
 * the row in the view model if this voicemail's row was the one expanded.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.ixlalio.umc.grid.compose.viewmodel.ContactDetailsViewModel
import com.ixlalio.umc.media_player.MediaPlayerViewModel

internal class DeleteVoicemailAction(private val mediaPlayerViewModel: MediaPlayerViewModel,
                                    private val voicemail: PortalVoicemailMessage,
                                    private val onDeleteVoicemail: (String) -> Unit,
                                    private val viewModel: ContactDetailsViewModel,
                                    private val index: Int): () -> Unit {
    override fun invoke() {
        mediaPlayerViewModel.stop()
        // A voicemail without an id skips the delete callback, but playback is still stopped and
        // the row can still collapse.
        voicemail.id?.let { onDeleteVoicemail(it.toString()) }

        // Collapse the previously opened item if it's the same item
        val previousOpenedItemIndex = viewModel.previouslyOpenedVoicemailItemIndex.value
        if (previousOpenedItemIndex != null) {
            if (previousOpenedItemIndex == index) {
                viewModel.previouslyOpenedVoicemailItemIndex.value = -1
            }
        }
    }
}
