/*
 * Composable content for one voicemail row on the contact details screen: it shows a duration row
 * with a play action when a duration is known and, when expanded, a playback panel driven by the
 * shared playback state. Each handler is built as an action object held in remember and keyed by
 * its inputs, so recompositions reuse the same instances. The transcription handler navigates to
 * the transcription screen and passes the voicemail's fields as arguments.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.media_player.PlaybackUiState
import com.ixlalio.umc.swyx.fragment.SwyxRecentsFragmentDirections
import com.ixlalio.umc.swyx.model.SwyxRecentItem
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.swyx.viewmodel.SwyxContactDetailsViewModel
import com.ixlalio.umc.utils.common.time.TimeUtils

internal class ContactDetailsRecentsItemContent(
    private val recentItem: SwyxRecentItem,
    private val isExpanded: Boolean,
    private val uiState: State<PlaybackUiState>,
    private val mediaPlayerViewModel: MediaPlayerViewModel,
    private val onDownloadAudio: (Long) -> Unit,
    private val viewModel: SwyxContactDetailsViewModel,
    private val context: Context,
    private val index: Int,
    private val navController: NavController,
    private val modifier: Modifier
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Precondition: callers must pass only a VoiceMessageItem here, since any other recent
            // item makes this cast throw ClassCastException.
            val voicemail = recentItem as VoiceMessageItem
            // A null result from getSwyxItemDuration leaves duration null, and the seconds are
            // converted to Int before TimeUtils formats them.
            val duration = getSwyxItemDuration(voicemail.item.startTime, voicemail.item.endTime)?.let { seconds ->
                TimeUtils.getDuration(seconds.toInt())
            }

            // The duration row is only shown when a duration is known; the expanded part is independent of it
            if (duration != null) {
                // The play action is remembered with viewModel, index and mediaPlayerViewModel as
                // keys, so it is rebuilt only when one of those changes.
                ContactDetailsVoicemailItem(
                    duration,
                    remember(viewModel, index, mediaPlayerViewModel) {
                        VoicemailPlayAction(viewModel, index, mediaPlayerViewModel)
                    }
                )
            }

            if (isExpanded) {
                // Reading uiState.value here subscribes this composition to the playback state, so
                // every change to position, duration or playing state recomposes the panel with
                // fresh values.
                VoicemailExpandStateContactDetails(
                    uiState.value.position,
                    uiState.value.duration,
                    uiState.value.isPlaying,
                    true,
                    voicemail.isSeen.value,
                    remember(mediaPlayerViewModel) { VoicemailSeekAction(mediaPlayerViewModel) },
                    remember(mediaPlayerViewModel) { VoicemailPauseAction(mediaPlayerViewModel) },
                    VoicemailNoOpAction,
                    remember(onDownloadAudio, recentItem) { VoicemailDownloadAction(onDownloadAudio, recentItem) },
                    remember(mediaPlayerViewModel, viewModel, recentItem, context, index) {
                        VoicemailSeenAction(mediaPlayerViewModel, viewModel, recentItem, context, index)
                    },
                    remember(context, recentItem, onDownloadAudio) {
                        VoicemailPopupAction(context, recentItem, onDownloadAudio)
                    },
                    voicemail.transcription.isNotEmpty(),
                    {
                        // When there is no employee contact, -1 is used and then sent as the
                        // string "-1" in the employee id argument.
                        val voicemailEmployeeId = voicemail.item.employeeContact?.employeeId ?: -1L
                        // The view model works out the display name from the whole voicemail item.
                        val voicemailName = viewModel.resolveVoiceMessageName(voicemail)
                        // These arguments must stay in the parameter order of
                        // actionFragmentRecentToVoicemailTranscription.
                        navController.navigate(
                            SwyxRecentsFragmentDirections.actionFragmentRecentToVoicemailTranscription(
                                voicemail.transcription,
                                voicemail.item.startTime,
                                voicemail.item.mPhotoUri.toString(),
                                voicemail.item.callId,
                                voicemailEmployeeId.toString(),
                                voicemailName,
                                voicemail.item.callingNumber
                            )
                        )
                    },
                    modifier
                )
            }
        }
    }
}
