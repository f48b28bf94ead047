/*
 * Renders the recents tab of the swyx brand: a search field, filter chips and a list that mixes
 * date separators, call rows and voicemail rows from SwyxRecentsViewModel.filteredList. Each
 * search or chip change writes the new filter state to the view model and then calls
 * filterRecents. Voicemail rows share one MediaPlayerViewModel, whose single playback state is
 * passed to every row, and each row stops playback before it expands, collapses or is deleted. The
 * top-level helpers turn call direction and state into an icon and a label, and format times and
 * durations for these rows.
 */
package com.ixlalio.umc.swyx.screens

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.swyx.entity.SwyxCallDirection
import com.galvevik.vera.swyx.entity.model.RecentCallState
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.fragment.SwyxRecentsFragmentDirections
import com.ixlalio.umc.swyx.model.CallHistoryItem
import com.ixlalio.umc.swyx.model.DateUIRecentItem
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.NavigateTo
import java.util.Date
import kotlinx.coroutines.launch
import network.NetworkViewModel

/**
 * Recents tab: calls and voicemails with date separators, a search, the missed-call, voicemail
 * and source filters. Tapping a voicemail plays it; a swipe deletes the entry.
 */
@Composable
fun SwyxRecentsFragmentContent(
    mediaViewModel: MediaPlayerViewModel,
    networkViewModel: NetworkViewModel,
    navHostController: NavController,
    viewModel: SwyxRecentsViewModel,
    onItemVoiceMessageEvent: (Long) -> Unit,
) {
    val context = LocalContext.current
    val isNetworkConnected by networkViewModel.networkStatus.collectAsState()
    // The initial empty ArrayList means the spinner or empty state shows until the first emission.
    val recents by viewModel.filteredList.observeAsState(ArrayList())
    // A single playback state is shared by all voicemail rows. Every expanded row shows the same
    // isPlaying, position and duration.
    val playback by mediaViewModel.uiState.collectAsState()
    AppTheme(Brand.findBrandByBuildName("swyx")) {
        val callBannerViewModel = viewModel<CallBannerViewModel>(LocalContext.current as SwyxMainActivity)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.surface.base.value.toColor())
        ) {
            AppearOfflineTile()
            if (callBannerViewModel.isCallOngoing) {
                OngoingCallBannerScreen(
                    onClick = {
                        NavigateTo.inCallActivity(context)
                        CallActionData.removeAction()
                    },
                    ongoingCallViewModel = callBannerViewModel
                )
            }
            // The field holds a TextFieldValue, so the cursor and selection survive recomposition.
            // Every keystroke filters the list again right away.
            OutlinedTextField(
                value = viewModel.searchTextState.value,
                onValueChange = {
                    viewModel.searchTextState.value = it
                    viewModel.filterRecents()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                singleLine = true,
                placeholder = { Text(stringResource(R.string.search)) },
                leadingIcon = { Icon(painterResource(R.drawable.icon_search), contentDescription = null) },
                trailingIcon = {
                    if (viewModel.searchTextState.value.text.isNotEmpty()) {
                        IconButton(onClick = { viewModel.clearSearch() }) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                },
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    focusedBorderColor = AppTheme.colors.brand.color600.value.toColor(),
                    cursorColor = AppTheme.colors.brand.color600.value.toColor()
                )
            )
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The missed-call and voicemail chips store the new flag and then refilter. The
                // order matters because filterRecents reads these flags.
                RecentsFilterChip(stringResource(R.string.missed_call), viewModel.filterMissedCalls) {
                    viewModel.filterMissedCalls = it
                    viewModel.filterRecents()
                }
                RecentsFilterChip(stringResource(R.string.voicemail), viewModel.filterVoicemails) {
                    viewModel.filterVoicemails = it
                    viewModel.filterRecents()
                }
                // The sources chip ignores the toggled value and only navigates. It looks selected
                // while either the incoming or the outgoing filter is on.
                RecentsFilterChip(stringResource(R.string.sources), viewModel.filterIncomingCalls || viewModel.filterOutgoingCalls) {
                    navHostController.navigate(SwyxRecentsFragmentDirections.actionFragmentRecentToFragmentRecentSources())
                }
            }
            when {
                // The branches are checked in order. While loading with no items, a spinner shows.
                // If items already exist during a reload, the list stays visible rather than being
                // replaced by the spinner.
                viewModel.isLoading.value && recents.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = AppTheme.colors.brand.color600.value.toColor())
                }

                recents.isEmpty() -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // An empty list reads as "no search result" when online and as "no connection"
                    // when offline. Either way, the clear-filters button resets the filters.
                    Text(
                        text = stringResource(
                            if (isNetworkConnected) R.string.empty_state_no_search_result else R.string.empty_state_no_connection_title
                        ),
                        color = AppTheme.colors.neutral.color900.value.toColor()
                    )
                    TextButton(onClick = { viewModel.clearFilters() }) {
                        Text(stringResource(R.string.clear_filters), color = AppTheme.colors.brand.color600.value.toColor())
                    }
                }

                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // LazyColumn throws on duplicate keys, so ids must be unique across date
                    // separators, calls and voicemails. Items of any other type render nothing.
                    items(recents.toList(), key = { it.id }) { item ->
                        when (item) {
                            is DateUIRecentItem -> Text(
                                text = item.date,
                                color = AppTheme.colors.neutral.color600.value.toColor(),
                                fontSize = 13.sp,
                                modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
                            )

                            is CallHistoryItem -> SwyxRecentCallRow(viewModel, item, navHostController)
                            is VoiceMessageItem -> SwyxRecentVoicemailRow(
                                viewModel,
                                item,
                                navHostController,
                                mediaViewModel,
                                playback.isPlaying,
                                playback.position,
                                playback.duration,
                                onItemVoiceMessageEvent
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * True for an incoming call nobody took, the same calls the missed-calls filter shows.
 */
fun isMissedCall(direction: Int, state: Int): Boolean =
    direction == SwyxCallDirection.INCOMING.value && state == RecentCallState.NOT_ACCEPTED.value

/**
 * A missed call is checked first, so an incoming call that was not accepted gets the missed icon.
 * Any direction that is neither outgoing nor missed, including unknown, gets the incoming icon.
 */
fun resolveCallIcon(direction: Int, state: Int): Int = when {
    isMissedCall(direction, state) -> R.drawable.ic_missed_call
    direction == SwyxCallDirection.OUTGOING.value -> R.drawable.ic_outgoing_call
    else -> R.drawable.ic_call_incoming
}

/**
 * "Missed call", "Incoming call" or "Outgoing call", naming the caller's country for an unknown
 * number and, for an incoming call taken by someone else, who answered it.
 */
fun resolveCallDirectionText(
    direction: Int,
    state: Int,
    context: Context,
    countryName: String?,
    connectedToName: String?,
): String {
    // Example: direction INCOMING, state NOT_ACCEPTED and countryName "France" use
    // missed_call_from_country. The same call with a null countryName uses plain missed_call.
    val text = when {
        isMissedCall(direction, state) ->
            if (countryName.isNullOrEmpty()) context.getString(R.string.missed_call)
            else context.getString(R.string.missed_call_from_country, countryName)

        direction == SwyxCallDirection.OUTGOING.value ->
            if (countryName.isNullOrEmpty()) context.getString(R.string.outgoing_call)
            else context.getString(R.string.outgoing_call_to_country, countryName)

        else ->
            if (countryName.isNullOrEmpty()) context.getString(R.string.incoming_call)
            else context.getString(R.string.incoming_call_from_country, countryName)
    }
    // The answered-by suffix is never added to a missed call. For example, an incoming accepted
    // call with connectedToName "Reception" becomes "Incoming call • " followed by the answered_by
    // text.
    return if (!connectedToName.isNullOrEmpty() && !isMissedCall(direction, state)) {
        "$text • ${context.getString(R.string.answered_by, connectedToName)}"
    } else {
        text
    }
}

@Composable
private fun SwyxRecentCallRow(viewModel: SwyxRecentsViewModel, recent: CallHistoryItem, navController: NavController) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val dismissState = rememberSwipeToDismissBoxState()
    // A null direction or state falls back to UNKNOWN or UNDEFINED. That combination is never a
    // missed call, so such a row gets the incoming icon and text.
    val direction = recent.item.mDirection ?: SwyxCallDirection.UNKNOWN.value
    val state = recent.item.mState ?: RecentCallState.UNDEFINED.value
    val missed = isMissedCall(direction, state)
    // Only an end-to-start swipe dismisses. The removal runs in a coroutine and also receives
    // dismissState.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { DeleteBackground() },
        enableDismissFromStartToEnd = false,
        onDismiss = { scope.launch { dismissRecentItem(viewModel, recent, dismissState) } },
    ) {
        RecentRow(
            modifier = Modifier.noRippleClickable(true, null, null, viewModel, recent, navController),
            name = viewModel.resolveRecentName(recent) ?: recent.item.mCallingNumber ?: "",
            nameColor = if (missed) AppTheme.colors.system.colorError.main.value.toColor() else AppTheme.colors.neutral.color900.value.toColor(),
            avatar = recent.item.mPhotoUri?.toString() ?: "",
            icon = resolveCallIcon(direction, state),
            detail = resolveCallDirectionText(direction, state, context, recent.country, recent.answeredBy),
            time = formatTime(context, recent.startTime),
            onCall = {
                viewModel.getPhoneNumber(recent, context)?.let { CallsUtils.executeCallAction(view, it) }
            }
        )
    }
}

@Composable
private fun SwyxRecentVoicemailRow(
    viewModel: SwyxRecentsViewModel,
    recent: VoiceMessageItem,
    navController: NavController,
    mediaViewModel: MediaPlayerViewModel,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    onItemVoiceMessageEvent: (Long) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val dismissState = rememberSwipeToDismissBoxState()
    val name = viewModel.resolveVoiceMessageName(recent)
    // Playback stops before the deletion is launched, so the item being removed is not left
    // playing.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { DeleteBackground() },
        enableDismissFromStartToEnd = false,
        onDismiss = {
            mediaViewModel.stop()
            scope.launch { dismissVoicemailItem(viewModel, recent, recent, dismissState) }
        },
    ) {
        Column(modifier = Modifier.background(AppTheme.colors.surface.base.value.toColor())) {
            RecentRow(
                modifier = Modifier.clickable {
                    // Every tap stops playback, whether it opens or closes the row. Only opening
                    // sends the callId through onItemVoiceMessageEvent. An unseen voicemail is
                    // marked seen locally and in the view model on its first opening; a second tap
                    // collapses the row with no event.
                    val expand = !recent.showActions.value
                    mediaViewModel.stop()
                    recent.showActions.value = expand
                    if (expand) {
                        onItemVoiceMessageEvent(recent.item.callId.toLong())
                        if (!recent.isSeen.value) {
                            recent.isSeen.value = true
                            viewModel.setVoiceMailSeen(recent.item.callId)
                        }
                    }
                },
                name = name,
                nameColor = AppTheme.colors.neutral.color900.value.toColor(),
                avatar = recent.item.mPhotoUri?.toString() ?: "",
                icon = R.drawable.icon_filter_voicemail,
                detail = stringResource(R.string.voicemail),
                time = formatTime(context, recent.startTime),
                bold = !recent.isSeen.value,
                onCall = { CallsUtils.executeCallAction(view, recent.item.callingNumber) }
            )
            // Player controls appear only while the row is open. The transcription button also
            // requires non-empty transcription text.
            if (recent.showActions.value) {
                VoicemailPlayerControls(mediaViewModel, isPlaying, position, duration)
                if (recent.transcription.isNotEmpty()) {
                    TextButton(
                        modifier = Modifier.padding(start = 60.dp),
                        onClick = {
                            navController.navigate(
                                SwyxRecentsFragmentDirections.actionFragmentRecentToVoicemailTranscription(
                                    recent.transcription,
                                    recent.item.startTime,
                                    recent.item.mPhotoUri?.toString() ?: "",
                                    recent.item.callId,
                                    (recent.item.employeeContact?.employeeId ?: -1L).toString(),
                                    name,
                                    recent.item.callingNumber
                                )
                            )
                        }
                    ) {
                        Text(stringResource(R.string.voicemail_transcription), color = AppTheme.colors.brand.color600.value.toColor())
                    }
                }
            }
        }
    }
}

/**
 * Play or pause and a position slider for the voicemail or recording being played.
 */
@Composable
internal fun VoicemailPlayerControls(
    mediaViewModel: MediaPlayerViewModel,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 60.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { mediaViewModel.togglePlayPause() }) {
            Icon(
                painter = painterResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play),
                contentDescription = null,
                tint = AppTheme.colors.brand.color600.value.toColor()
            )
        }
        // The slider shows position as a fraction of duration. For example, position 30000 with
        // duration 120000 gives 0.25, and dragging to 0.5 seeks to 60000. A duration of 0 pins the
        // slider at 0 and ignores drags, which avoids dividing by zero.
        Slider(
            value = if (duration > 0) position.toFloat() / duration else 0f,
            onValueChange = { if (duration > 0) mediaViewModel.seekTo((it * duration).toLong()) },
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = AppTheme.colors.brand.color600.value.toColor(),
                activeTrackColor = AppTheme.colors.brand.color600.value.toColor()
            )
        )
        // The label shows the current position once it is above 0, and the total length before
        // then. A fresh 95000 ms message therefore reads "1:35".
        Text(
            text = formatDuration(if (position > 0) position else duration),
            fontSize = 12.sp,
            color = AppTheme.colors.neutral.color600.value.toColor()
        )
    }
}

/**
 * The caller's modifier goes on the inner Row, so clicks cover the row but not the divider. The
 * opaque Column background hides the red delete background until the row is swiped.
 */
@Composable
private fun RecentRow(
    modifier: Modifier,
    name: String,
    nameColor: Color,
    avatar: String,
    icon: Int,
    detail: String,
    time: String,
    onCall: () -> Unit,
    bold: Boolean = false,
) {
    Column(modifier = Modifier.background(AppTheme.colors.surface.base.value.toColor())) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SwyxAvatar(name, avatar, null, 40)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = nameColor,
                    fontSize = 16.sp,
                    fontWeight = if (bold) androidx.compose.ui.text.font.FontWeight.Bold else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = null,
                        tint = AppTheme.colors.neutral.color600.value.toColor(),
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "$detail • $time",
                        color = AppTheme.colors.neutral.color600.value.toColor(),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            IconButton(onClick = onCall) {
                Icon(
                    imageVector = Icons.Filled.Call,
                    contentDescription = stringResource(R.string.phone),
                    tint = AppTheme.colors.brand.color600.value.toColor()
                )
            }
        }
        // The 68dp inset is 16dp row padding plus the 40dp avatar plus the 12dp spacer, so the
        // divider starts under the text.
        Divider(modifier = Modifier.padding(start = 68.dp), color = AppTheme.colors.neutral.color100.value.toColor())
    }
}

@Composable
private fun DeleteBackground() {
    // The delete icon sits at CenterEnd, the side that an end-to-start swipe uncovers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.system.colorError.main.value.toColor())
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        Icon(Icons.Filled.Delete, contentDescription = null, tint = AppTheme.colors.neutral.color50.value.toColor())
    }
}

/**
 * A tap reports the opposite of selected. When selected, the chip fills with the brand colour and
 * uses light text. When not selected, it is transparent with brand-coloured text.
 */
@Composable
private fun RecentsFilterChip(label: String, selected: Boolean, onSelectedChange: (Boolean) -> Unit) {
    val selectedColor = AppTheme.colors.brand.color600.value.toColor()
    Text(
        text = label,
        color = if (selected) AppTheme.colors.neutral.color50.value.toColor() else selectedColor,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) selectedColor else Color.Transparent)
            .clickable { onSelectedChange(!selected) }
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/**
 * Only the time of day is formatted, following the device's 12- or 24-hour setting. The date comes
 * from the separator items.
 */
internal fun formatTime(context: Context, startTime: Long): String =
    DateFormat.getTimeFormat(context).format(Date(startTime))

/**
 * Integer division truncates, so 125999 ms gives 125 s and reads "2:05". Minutes are not split
 * into hours, so 3725000 ms reads "62:05".
 */
internal fun formatDuration(millis: Long): String {
    val seconds = millis / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
