/*
 * Draws one voicemail row on the contact details screen as a composable function object. The row
 * always shows a summary item with the formatted duration. When isExpanded is true, it also shows
 * a player panel whose position, total duration and playing flag come from the shared playback
 * uiState. Every callback is a small action object that wraps the view models, the voicemail and
 * this row's index, so the row itself holds no state.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.ixlalio.umc.grid.compose.viewmodel.ContactDetailsViewModel
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.media_player.PlaybackUiState
import com.ixlalio.umc.utils.common.time.TimeUtils

/**
 * Callers invoke it like a composable lambda; index is this row's position, which the toggle and
 * delete actions compare with the view model's record of the open row.
 */
internal class ContactDetailsRecentsItemContent(
    private val voicemail: PortalVoicemailMessage,
    private val viewModel: ContactDetailsViewModel,
    private val index: Int,
    private val mediaPlayerViewModel: MediaPlayerViewModel,
    private val isExpanded: Boolean,
    private val uiState: State<PlaybackUiState>,
    private val onDownloadAudio: (String) -> Unit,
    private val onDeleteVoicemail: (String) -> Unit,
    private val context: Context,
    private val navController: NavController,
    private val modifier: Modifier
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A missing duration counts as 0 before formatting, so a voicemail without length metadata
        // still renders a duration.
        val duration = voicemail.duration ?: 0
        val durationFormatted = TimeUtils.getDuration(duration)

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The summary tap goes through the toggle action, which decides from index whether
            // this row opens or closes.
            ContactDetailsVoicemailItem(
                durationFormatted,
                ToggleVoicemailPlaybackAction(
                    viewModel,
                    index,
                    mediaPlayerViewModel
                )
            )
            // uiState.value is read only inside this branch, so collapsed rows do not subscribe to
            // playback changes and are not recomposed as the player advances.
            if (isExpanded) {
                val currentPosition = uiState.value.position
                val totalDuration = uiState.value.duration
                val isCurrentlyPlaying = uiState.value.isPlaying

                VoicemailExpandStateContactDetails(
                    currentPosition = currentPosition,
                    duration = totalDuration,
                    isPlaying = isCurrentlyPlaying,
                    isExpanded = true,
                    isShowingPlayButton = voicemail.isNew == 0,
                    onSeek = SeekVoicemailPlayback(mediaPlayerViewModel),
                    onTogglePlayPause = TogglePlayPauseAction(mediaPlayerViewModel),
                    onNotifySkip = NoOpAction,
                    onDownload = DownloadVoicemailAction(voicemail, onDownloadAudio),
                    onDelete = DeleteVoicemailAction(
                        mediaPlayerViewModel,
                        voicemail,
                        onDeleteVoicemail,
                        viewModel,
                        index
                    ),
                    onShare = ShareVoicemailAction(
                        context,
                        voicemail,
                        onDownloadAudio
                    ),
                    showTranscript = voicemail.hasTranscript == 1,
                    onTranscript = OpenTranscriptionAction(voicemail, navController),
                    modifier = modifier
                )
            }
        }
    }
}
