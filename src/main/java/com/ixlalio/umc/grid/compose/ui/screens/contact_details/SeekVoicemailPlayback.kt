/*
 * Moves the shared media player to the given position by passing it unchanged to seekTo.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.ixlalio.umc.media_player.MediaPlayerViewModel

internal class SeekVoicemailPlayback(private val mediaPlayerViewModel: MediaPlayerViewModel): (Long) -> Unit {
    override fun invoke(position: Long) {
        mediaPlayerViewModel.seekTo(position)
    }
}
