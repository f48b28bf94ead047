/*
 * Expands or collapses one voicemail row, whose index is stored in the view model, and first moves
 * audio from the speakerphone to the headset.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.ixlalio.umc.audio.AudioManagerProvider
import com.ixlalio.umc.grid.compose.viewmodel.ContactDetailsViewModel
import com.ixlalio.umc.media_player.MediaPlayerViewModel

internal class ToggleVoicemailPlaybackAction(private val viewModel: ContactDetailsViewModel,
                                            private val index: Int,
                                            private val mediaPlayerViewModel: MediaPlayerViewModel,
): () -> Unit {
    override fun invoke() {
        if (AudioManagerProvider.isSpeakerphoneOn()) {
            AudioManagerProvider.switchToHeadSet()
        }

        // Toggle the selection
        val previousOpenedItemIndex = viewModel.previouslyOpenedVoicemailItemIndex.value
        // A null or different index means another row, or none, was open, so playback stops and
        // this row opens: with row 2 open, a tap on row 5 gives 5, and a second tap on row 5 gives
        // -1.
        if (previousOpenedItemIndex != index) {
            mediaPlayerViewModel.stop()
            viewModel.previouslyOpenedVoicemailItemIndex.value = index
        } else {
            // Collapse the previously opened item if it's the same item
            viewModel.previouslyOpenedVoicemailItemIndex.value = -1
        }
    }
}
