/*
 * Shows one recent call's text and audio. onViewCreated looks the entry up by recentId in the
 * activity-shared DataViewModel. It starts loading the transcript or summary and the audio, then
 * sets a ComposeView whose content reads the fragment's two Compose states. The text comes either
 * from getVoicemailTranscription or from the dialox listener, which is subscribed in onCreate and
 * removed in onDestroy, so updates land in text for the whole fragment life, across view
 * recreation. Playback and seeking go through the activity-scoped MediaPlayerViewModel, which is
 * stopped in onStop.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.DialoxManager
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.dialox.ConversationMeta
import com.galvevik.vera.grid.dialox.DialoxHistory
import com.galvevik.vera.grid.dialox.DialoxHistoryEvent
import com.galvevik.vera.grid.dialox.DialoxListener
import com.galvevik.vera.grid.portal.PortalRepository
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.screens.recents.copyToClipboard
import com.ixlalio.umc.grid.compose.ui.screens.recents.shareText
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallDirection
import com.ixlalio.umc.grid.compose.viewmodel.recent.ColigoUICallLog
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import java.util.Locale
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The transcript of a voicemail, or the AI assistant's summary of a recorded call, with the audio
 * to play along. The entry is the recent whose id (or voicemail id) came as recentId.
 */
class ColigoTranscriptionFragment : Fragment(R.layout.fragment_compose_view) {

    /**
     * Taken from the hosting ColigoMainActivity in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var grid: Grid

    // The JVM name keeps the delegate's getter apart from getMediaViewModel() below.
    @get:JvmName("mediaViewModelDelegate")
    private val mediaViewModel: MediaPlayerViewModel by activityViewModels()
    /**
     * Activity-scoped, so it holds the same recents lists the list screens fill; findCallLog
     * searches them, and the selected id is set here and cleared in onDestroy.
     */
    private val dataViewModel: DataViewModel by activityViewModels()
    private val portalRepo = PortalRepository()

    /**
     * Three states read by TranscriptionContent: null shows a spinner, an empty string shows the
     * no-summary message, and any other text is shown with its actions. As a fragment field it
     * outlives a recreated view.
     */
    private val text = mutableStateOf<String?>(null)
    /**
     * The entry found for recentId, or null, in which case the title and time are blank.
     */
    private val callUi = mutableStateOf<ColigoUICallLog?>(null)

    /**
     * Each callback writes state only through runOnUiThread; once the fragment is detached,
     * activity is null and the update is dropped.
     */
    private val dialoxListener = object : DialoxListener {
        override fun onDeleted() {
            // A deleted summary becomes the empty state, not the loading one.
            activity?.runOnUiThread { text.value = "" }
        }

        override fun onHistory(history: DialoxHistory) {
            // A history without a summary subtitle leaves the current text as it is.
            history.summarySubtitle?.let { summary -> activity?.runOnUiThread { text.value = summary } }
        }

        // Events this screen does not show are ignored.
        override fun onConversationMeta(conversationMeta: ConversationMeta) {}
        override fun onShomiMessageReceived(dialoxHistoryEvent: DialoxHistoryEvent) {}
        override fun onShomiThinkingEvent(isThinking: Boolean) {}

        override fun onSummaryReceived(summary: String) {
            activity?.runOnUiThread { text.value = summary }
        }
    }

    /**
     * Lets code outside the fragment reach the same player instance the screen binds to.
     */
    fun getMediaViewModel(): MediaPlayerViewModel = mediaViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the host is ColigoMainActivity. Subscribing here, before any view
        // exists, means a summary sent early still reaches text.
        grid = (activity as ColigoMainActivity).grid
        grid.dialoxManager.subscribeInternal(dialoxListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaves the assistant channel joined for this call, drops the listener, then clears the
        // selection made in onViewCreated.
        grid.dialoxManager.leave()
        grid.dialoxManager.unsubscribeInternal(dialoxListener)
        dataViewModel.setSelectedTranscriptionOrSummaryId(null)
    }

    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
    }

    override fun onStop() {
        super.onStop()
        // Playback stops once the screen is no longer visible, even though the player itself is
        // shared with the activity.
        mediaViewModel.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes an empty id, which findCallLog then compares like any other.
        val recentId = arguments?.getString("recentId") ?: ""
        // Marks this entry as the open one in the shared view model until onDestroy clears it.
        dataViewModel.setSelectedTranscriptionOrSummaryId(recentId)
        val entry = findCallLog(recentId)
        callUi.value = entry
        if (entry != null) {
            // A voicemail id that is null, empty or the literal text "null" means a plain call,
            // whose text is an assistant summary.
            val isVoicemail = !entry.voicemailId.isNullOrEmpty() && entry.voicemailId != "null"
            // Both steps run in this order in one coroutine tied to the view lifecycle, so the
            // coroutine is cancelled if the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                runVoicemailTranscription(entry, isVoicemail)
                joinAfterDelay(isVoicemail, entry)
            }
            // Started at once, outside the coroutine, so the audio does not wait for the text.
            downloadCallRecordingIfPresent(isVoicemail, entry)
        }
        // The content reads text and callUi as Compose state, so it recomposes whenever the
        // listener or the loaders write them.
        view.findViewById<ComposeView>(R.id.compose_view).setContent { TranscriptionContent() }
    }

    /**
     * Searches the main recents items and the assistant-filtered items together, keeping only call
     * log entries. The first entry whose id or voicemail id equals recentId wins, so an entry
     * present in both lists is taken from uiState.
     */
    private fun findCallLog(recentId: String): ColigoUICallLog? =
        (dataViewModel.uiState.value.items + dataViewModel.shomiFilteredItemsFlow.value)
            .filterIsInstance<RecentListItem.CallLogItem>()
            .map { it.model }
            .firstOrNull { it.id == recentId || it.voicemailId == recentId }

    @androidx.compose.runtime.Composable
    private fun TranscriptionContent() {
        val context = LocalContext.current
        // Collecting the player's state recomposes the play button and slider on every position or
        // duration change.
        val playback by mediaViewModel.uiState.collectAsState()
        val entry = callUi.value
        // Same voicemail rule as in onViewCreated, recomputed from callUi on each composition.
        val isVoicemail = entry != null && !entry.voicemailId.isNullOrEmpty() && entry.voicemailId != "null"
        AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
            val brandColor = AppTheme.colors.brand.color600.value.toColor()
            val textColor = AppTheme.colors.neutral.color900.value.toColor()
            Scaffold(
                backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                topBar = {
                    Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                        NavigationAppBar(
                            title = entry?.name ?: "",
                            navigationIcon = {
                                IconButton(onClick = { findNavController().navigateUp() }) {
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_description_back), tint = textColor)
                                }
                            },
                        )
                    }
                },
            ) { innerPadding ->
                Column(modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp).verticalScroll(rememberScrollState())) {
                    Text(entry?.time ?: "", color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.caption)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disabled until the player reports a positive duration.
                        IconButton(onClick = { mediaViewModel.togglePlayPause() }, enabled = playback.duration > 0) {
                            Icon(
                                painterResource(if (playback.isPlaying) R.drawable.ic_pause else R.drawable.ic_play),
                                stringResource(if (playback.isPlaying) R.string.pause else R.string.play),
                                tint = brandColor,
                            )
                        }
                        // The slider works on a 0..1 fraction: position 30000 of duration 120000
                        // shows 0.25, and dragging to 0.5 seeks to 60000. A zero duration pins it
                        // at 0 and avoids dividing by zero.
                        Slider(
                            value = if (playback.duration > 0) playback.position.toFloat() / playback.duration else 0f,
                            onValueChange = { mediaViewModel.seekTo((it * playback.duration).toLong()) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The heading reads transcript for a voicemail and summary for a call.
                    Text(
                        stringResource(if (isVoicemail) R.string.coligo_transcript else R.string.coligo_summary),
                        color = AppTheme.colors.neutral.color600.value.toColor(),
                        style = MaterialTheme.typography.subtitle2,
                    )
                    // Read once, so the three display cases and the buttons below all see the same
                    // value.
                    val content = text.value
                    when {
                        content == null -> CircularProgressIndicator(modifier = Modifier.padding(16.dp), color = brandColor)
                        content.isEmpty() -> Text(stringResource(R.string.coligo_no_summary), color = textColor)
                        else -> Text(content, color = textColor, style = MaterialTheme.typography.body1)
                    }
                    // Copy and share appear only when there is text to act on.
                    if (!content.isNullOrEmpty()) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            TextButton(onClick = { content.copyToClipboard(context) }) { Text(stringResource(R.string.coligo_copy), color = brandColor) }
                            TextButton(onClick = { content.shareText(context) }) { Text(stringResource(R.string.coligo_share), color = brandColor) }
                            // Editing and deleting apply only to assistant summaries, never to
                            // voicemail transcripts.
                            if (!isVoicemail) {
                                // Opens the summary editor with the text shown here.
                                TextButton(onClick = {
                                    findNavController().navigate(
                                        ColigoTranscriptionFragmentDirections.actionFragmentShomiDetailsToFragmentEditShomiSummary(content, false)
                                    )
                                }) { Text(stringResource(R.string.coligo_edit_summary), color = brandColor) }
                                // Deletes the summary on the assistant side, removes it from the
                                // entry in the shared list, then leaves the screen, in that order.
                                TextButton(onClick = {
                                    grid.dialoxManager.deleteSummary()
                                    entry?.let { dataViewModel.removeCallSummary(it.id) }
                                    findNavController().navigateUp()
                                }) { Text(stringResource(R.string.coligo_delete_summary), color = brandColor) }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Downloads the voicemail audio into the player. */
    internal fun downloadVoicemail(id: String) {
        // Taken before the request starts, so the callback does not need the fragment to still be
        // attached; the application context outlives the fragment.
        val context = requireContext().applicationContext
        portalRepo.downloadVoicemail(id).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Retrofit gives no body for a non-2xx response, so such a response is only logged
                // with its status code.
                val body = response.body()
                if (body == null) {
                    Log.e(TAG, "voicemail download failed: ${response.code()}")
                } else {
                    // Processed in the fragment's lifecycleScope, which is cancelled when the
                    // fragment is destroyed.
                    lifecycleScope.launch { processVoicemail(id, body, context) }
                }
            }

            // Network and conversion failures are only logged.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "voicemail download error: ${t.message}")
            }
        })
    }

    /** Downloads the call recording into the player. */
    internal fun downloadCallRecording(id: String) {
        // Same flow as downloadVoicemail, but for the call recording.
        val context = requireContext().applicationContext
        portalRepo.downloadCallRecording(id).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val body = response.body()
                if (body == null) {
                    Log.e(TAG, "recording download failed: ${response.code()}")
                } else {
                    lifecycleScope.launch { processCallRecording(id, body, context) }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "recording download error: ${t.message}")
            }
        })
    }

    /** Loads the voicemail's transcript text from the portal. */
    internal suspend fun getVoicemailTranscription(voicemailId: Int) {
        // A missing transcript becomes the empty string, so the screen shows the no-summary
        // message instead of a spinner that never ends.
        text.value = dataViewModel.getTranscriptionText(voicemailId) ?: ""
    }

    /**
     * Joins the assistant's conversation of this call, which sends its summary. The other party is
     * the callee of an outgoing call and the caller otherwise.
     */
    internal fun joinDialoxChannel(sessionId: String, direction: CallDirection, callBackNumber: String, company: String) {
        // Uses the grid from GridProvider rather than the field. The language is the default
        // locale's language code, such as "de" under a German locale, and an empty company falls
        // back to COMPANY_COLIGO.
        GridProvider.INSTANCE.obtain(requireContext()).dialoxManager.joinChannel(
            sessionId,
            Locale.getDefault().language,
            if (direction == CallDirection.OUTGOING) DialoxManager.PARTY_CALLEE else DialoxManager.PARTY_CALLER,
            callBackNumber,
            company.ifEmpty { DialoxManager.COMPANY_COLIGO },
            "swyx",
        )
    }

    companion object {
        private const val TAG = "ColigoTranscriptionFragment"
    }
}
