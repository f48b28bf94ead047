/*
 * Expands or collapses a voicemail row by updating the view model's open-row index. Before that,
 * it routes audio away from the speakerphone.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.ixlalio.umc.audio.AudioManagerProvider
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxContactDetailsViewModel

internal class SwyxVoicemailPlayAction(
    private val viewModel: SwyxContactDetailsViewModel,
    private val index: Int,
    private val mediaPlayerViewModel: MediaPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        if (AudioManagerProvider.isSpeakerphoneOn()) {
            AudioManagerProvider.switchToHeadSet()
        }
        // Example: with row 2 open, tapping row 5 stops the player and opens 5. Tapping row 5
        // again sets -1, which collapses it without stopping playback.
        if (viewModel.previouslyOpenedVoicemailItemIndex.value == null || viewModel.previouslyOpenedVoicemailItemIndex.value != index) {
            mediaPlayerViewModel.stop()
            viewModel.previouslyOpenedVoicemailItemIndex.value = index
        } else {
            viewModel.previouslyOpenedVoicemailItemIndex.value = -1
        }
    }
}
