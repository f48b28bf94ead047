/*
 * Toggles play or pause on the shared media player, whatever row triggered it.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.ixlalio.umc.media_player.MediaPlayerViewModel

internal class SwyxVoicemailTogglePlayPauseAction(
    private val mediaPlayerViewModel: MediaPlayerViewModel,
) : () -> Unit {
    override fun invoke() {
        mediaPlayerViewModel.togglePlayPause()
    }
}
