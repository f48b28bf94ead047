/*
 * Flips the shared media player between playing and paused on each call.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.ixlalio.umc.media_player.MediaPlayerViewModel

internal class TogglePlayPauseAction(private val mediaPlayerViewModel: MediaPlayerViewModel,): () -> Unit {
    override fun invoke() {
        mediaPlayerViewModel.togglePlayPause()
    }
}
