/*
 * Forwards a seek position, unchanged, to the shared media player.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import com.ixlalio.umc.media_player.MediaPlayerViewModel

internal class SwyxVoicemailSeekAction(
    private val mediaPlayerViewModel: MediaPlayerViewModel,
) : (Long) -> Unit {
    override fun invoke(seekTime: Long) {
        mediaPlayerViewModel.seekTo(seekTime)
    }
}
