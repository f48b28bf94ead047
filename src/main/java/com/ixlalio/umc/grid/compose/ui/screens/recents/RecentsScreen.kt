/*
 * Renders the recents tab in Jetpack Compose: a top bar, an offline banner, a search field, a
 * type-filter menu with removable chips, and a lazy list built from RecentUiState.items. User
 * input never changes the list directly. Queries and filter toggles go to DataViewModel, which is
 * expected to publish a new RecentUiState, and this file only draws that state. Call log entries
 * go through CallLogCard, which adds swipe-to-delete for voicemails, then CallLogRow, which
 * composes directionText, directionIcon and, for expanded voicemails, VoicemailPlayer on top of
 * the one MediaPlayerViewModel they share. RecentSourcesContent writes checkbox choices straight
 * into RecentViewModel's flags and persists them only when Save is pressed.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.rememberScaffoldState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.AvatarWithPresence
import com.ixlalio.umc.grid.compose.ui.components.DateSeparator
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoRecentFragmentDirections
import com.ixlalio.umc.grid.compose.ui.fragments.FilterPopupCheckboxRow
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallDirection
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentFilter
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentRosterData
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentUiState
import com.ixlalio.umc.grid.compose.viewmodel.recent.ShomiPermissions
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.NavigateTo
import com.ixlalio.umc.utils.common.time.TimeUtils
import network.NetworkViewModel

/**
 * The recents tab of the grid build: search, type filters and the merged list of calls,
 * voicemails and analyses from [chatMessagesViewModel]'s state.
 */
@Composable
fun FragmentRecentContent(
    uiState: RecentUiState,
    mediaViewModel: MediaPlayerViewModel,
    networkViewModel: NetworkViewModel,
    recentViewModel: RecentViewModel,
    chatMessagesViewModel: DataViewModel,
    navController: NavController,
    playVoicemail: (String) -> Unit,
    playRecording: (String) -> Unit,
    shomiPermissions: ShomiPermissions,
    onCoinsClick: () -> Unit,
) {
    // The context comes from the composition, so this screen must run inside a ColigoMainActivity.
    // The cast below fails with a ClassCastException under any other host.
    val context = LocalContext.current
    val activity = context as ColigoMainActivity
    // Scoping the banner view model to the activity, not to this composable, gives every screen in
    // that activity the same instance and the same ongoing-call state.
    val callBannerViewModel = viewModel<CallBannerViewModel>(activity)
    val scaffoldState = rememberScaffoldState()
    val listState = rememberLazyListState()
    // collectAsState makes every change of the network status flow recompose the screen, which
    // shows or hides the offline banner below.
    val networkConnected by networkViewModel.networkStatus.collectAsState()
    // Held with remember only, so the dropdown's open state survives recomposition but not a
    // configuration change or leaving the screen.
    var filterMenuOpen by remember { mutableStateOf(false) }

    // A new filter selection starts the list from the top.
    LaunchedEffect(uiState.selectedFilters) { ScrollToTopAction(listState)() }

    // The theme is looked up by a fixed build name, not by the running build. All colours below
    // come from AppTheme.colors inside this block.
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        val surfaceColor = AppTheme.colors.surface.base.value.toColor()
        Scaffold(
            scaffoldState = scaffoldState,
            backgroundColor = surfaceColor,
            topBar = {
                Column(modifier = Modifier.fillMaxWidth().padding(top = rememberStatusBarTopPadding())) {
                    // The banner exists only while a call is ongoing. On tap it opens the in-call
                    // activity first and then removes the pending CallActionData action, in that
                    // order.
                    if (callBannerViewModel.isCallOngoing) {
                        OngoingCallBannerScreen(
                            onClick = {
                                NavigateTo.inCallActivity(context)
                                CallActionData.removeAction()
                            },
                            ongoingCallViewModel = callBannerViewModel,
                        )
                    }
                    // Up navigation is hidden because this is a top-level tab. The shomi action
                    // appears only when shomiPermissions.enabled is true, and the sources action
                    // always appears.
                    NavigationAppBar(
                        title = stringResource(R.string.recents),
                        showNavigationIcon = false,
                        actions = {
                            if (shomiPermissions.enabled) {
                                IconButton(onClick = onCoinsClick) {
                                    Icon(
                                        painterResource(R.drawable.icon_ai_document),
                                        contentDescription = stringResource(R.string.shomi),
                                        tint = AppTheme.colors.brand.color600.value.toColor(),
                                    )
                                }
                            }
                            IconButton(onClick = {
                                navController.navigate(ColigoRecentFragmentDirections.actionFragmentRecentsToFragmentRecentsSource())
                            }) {
                                Icon(
                                    painterResource(R.drawable.icon_action_filter_source),
                                    contentDescription = stringResource(R.string.sources),
                                    tint = AppTheme.colors.brand.color600.value.toColor(),
                                )
                            }
                        },
                    )
                }
            },
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // Shown above the list while the network status is false. The list stays visible
                // and uses whatever state it already has.
                if (!networkConnected) {
                    Text(
                        text = stringResource(R.string.banner_no_connection),
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        color = AppTheme.colors.system.colorError.main.value.toColor(),
                        style = MaterialTheme.typography.body2,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty query goes to onClearQuery, not to onQueryChanged with an empty
                    // string. For example, deleting the last character of "ab" sends "a" to
                    // onQueryChanged and then triggers onClearQuery.
                    RecentSearchField(
                        query = uiState.query,
                        onQueryChange = { query ->
                            if (query.isEmpty()) chatMessagesViewModel.onClearQuery()
                            else chatMessagesViewModel.onQueryChanged(query)
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // The Box anchors the DropdownMenu to the filter button, so the menu opens
                    // next to it.
                    Box {
                        IconButton(onClick = { filterMenuOpen = true }) {
                            Icon(
                                painterResource(R.drawable.icon_filter_voicemail),
                                contentDescription = stringResource(R.string.coligo_filter),
                                tint = AppTheme.colors.brand.color600.value.toColor(),
                            )
                        }
                        // Tapping outside closes the menu. Tapping a row only toggles that filter,
                        // so several filters can be changed without reopening the menu.
                        DropdownMenu(expanded = filterMenuOpen, onDismissRequest = { filterMenuOpen = false }) {
                            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                                // Lists every RecentFilter entry in declaration order. The checked
                                // state comes from uiState.selectedFilters, so a row changes only
                                // after the view model publishes a new state.
                                RecentFilter.entries.forEach { filter ->
                                    FilterPopupCheckboxRow(
                                        recentFilterLabel(filter),
                                        filter in uiState.selectedFilters,
                                        true,
                                    ) { chatMessagesViewModel.toggleFilter(filter) }
                                }
                            }
                        }
                    }
                }
                // The chip row exists only while at least one filter is selected, so clearing the
                // filters removes the row itself.
                if (uiState.selectedFilters.isNotEmpty()) {
                    // Keeps declaration order, not the order of selection. Selecting VOICEMAILS
                    // and then MISSED shows the MISSED chip first.
                    val selected = RecentFilter.entries.filter { it in uiState.selectedFilters }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LazyRow(modifier = Modifier.weight(1f)) {
                            // ChipGroupItem returns item content that is invoked with this lazy
                            // scope and the index. Its callback toggles the tapped filter, which
                            // removes that chip.
                            items(count = selected.size) { index ->
                                ChipGroupItem(selected) { chatMessagesViewModel.toggleFilter(it) }(this, index)
                            }
                        }
                        // Removes every selected filter in one call. The LaunchedEffect keyed on
                        // selectedFilters then scrolls the list back to the top.
                        TextButton(onClick = { chatMessagesViewModel.clearFilters() }) {
                            Text(
                                text = stringResource(R.string.clear_filters),
                                color = AppTheme.colors.brand.color600.value.toColor(),
                            )
                        }
                    }
                }
                val items = uiState.items
                // The message depends on the query. An empty query means there are no recents at
                // all, and a non-empty one means the search found nothing. The LazyColumn is still
                // composed below with zero items.
                if (items.isEmpty()) {
                    Text(
                        text = if (uiState.query.isEmpty()) stringResource(R.string.coligo_no_recents)
                        else stringResource(R.string.empty_state_no_search_result),
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        color = AppTheme.colors.neutral.color600.value.toColor(),
                        style = MaterialTheme.typography.body1,
                    )
                }
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    // Items are keyed by stableKey, so per-item state such as a voicemail's swipe
                    // state stays with its entry when the list reorders. Compose rejects duplicate
                    // keys, so stableKey must be unique within items.
                    items(count = items.size, key = { index -> items[index].stableKey }) { index ->
                        RecentItemContent(
                            items = items,
                            state = uiState,
                            mediaViewModel = mediaViewModel,
                            dataViewModel = chatMessagesViewModel,
                            viewModel = recentViewModel,
                            navController = navController,
                            activity = activity,
                            scaffoldState = scaffoldState,
                            onDownloadAudio = { id -> id?.let(playVoicemail) },
                            callBannerViewModel = callBannerViewModel,
                            onDownloadCallRecording = playRecording,
                            shomiPermissions = shomiPermissions,
                        ).invoke(this, index)
                    }
                }
            }
        }
    }
}

/**
 * The when is an exhaustive expression, so a new RecentFilter entry will not compile until it gets
 * a label here. ANALYSES is labelled with the summaries string.
 */
@Composable
private fun recentFilterLabel(filter: RecentFilter): String = when (filter) {
    RecentFilter.MISSED -> stringResource(R.string.missed_call)
    RecentFilter.INCOMING -> stringResource(R.string.incoming_call)
    RecentFilter.OUTGOING -> stringResource(R.string.outgoing_call)
    RecentFilter.VOICEMAILS -> stringResource(R.string.voicemail)
    RecentFilter.ANALYSES -> stringResource(R.string.summaries)
}

/**
 * A controlled field: it shows only the query passed in, so typed text appears once the caller's
 * state reflects onQueryChange.
 */
@Composable
private fun RecentSearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier) {
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        singleLine = true,
        placeholder = { Text(stringResource(R.string.search)) },
        leadingIcon = {
            Icon(
                painterResource(R.drawable.icon_search),
                contentDescription = null,
                tint = AppTheme.colors.neutral.color600.value.toColor(),
            )
        },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // The close icon exists only while the query is non-empty. Its click behaviour is
                // built by QueryClearClickableModifier from the same onQueryChange callback the
                // field uses.
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(R.string.clear_filters),
                    modifier = QueryClearClickableModifier(true, null, null, onQueryChange)(Modifier),
                    tint = AppTheme.colors.neutral.color600.value.toColor(),
                )
            }
        },
        colors = TextFieldDefaults.textFieldColors(
            backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
            textColor = AppTheme.colors.neutral.color900.value.toColor(),
        ),
    )
}

/** A date header of the recents list. */
@Composable
fun DateItem(item: RecentListItem.DateSeparator) {
    // Delegates to the shared DateSeparator component with only the item's date.
    DateSeparator(item.date)
}

/** The avatar to show for a recent: the roster avatar first, then the local contact's photo. */
fun resolveRecentAvatarUrl(rosterAvatarUrl: String?, localContactAvatar: String?): String =
    rosterAvatarUrl?.takeIf { it.isNotBlank() }
        ?: localContactAvatar?.takeIf { it.isNotBlank() && it != "null" }
        ?: ""

/** Puts this text on the clipboard, with a toast where the system shows none. */
fun String.copyToClipboard(context: Context) {
    // A failed cast here would throw. The clipboard service is always a ClipboardManager on
    // Android.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is empty. Only the text itself is copied.
    clipboard.setPrimaryClip(ClipData.newPlainText("", this))
    // From Android 13 on, the system shows its own confirmation when the clipboard changes. The
    // toast is therefore limited to API 32 (S_V2) and older, which avoids a double notice.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
        Toast.makeText(context, context.getString(R.string.mtrx_copied_to_clipboard), Toast.LENGTH_SHORT).show()
    }
}

/** Offers this text to other apps through the system share sheet. */
fun String.shareText(context: Context) {
    // The text travels as EXTRA_TEXT with type text/plain. The chooser has no title and always
    // asks the user, even if a default app is set.
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, this)
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * One call log entry of the recents tab. Voicemails can be swiped away (with an undo snackbar)
 * and, when expanded, played, deleted or opened as transcript.
 */
@Composable
fun CallLogCard(
    isExpanded: Boolean,
    onClickCall: () -> Unit,
    state: RecentUiState,
    onClickInfo: () -> Unit,
    onClickMessage: () -> Unit,
    recentViewModel: RecentViewModel,
    navController: NavController,
    scaffoldState: ScaffoldState,
    item: RecentListItem.CallLogItem,
    onDownloadAudio: (String?) -> Unit,
    mediaViewModel: MediaPlayerViewModel,
    callBannerViewModel: CallBannerViewModel,
    onDownloadCallRecording: (String) -> Unit,
    onDeleteVoicemail: () -> Unit,
    shomiPermissions: ShomiPermissions,
) {
    // Each flag below is derived once per composition and passed down to the row and the swipe
    // logic.
    val model = item.model
    val view = LocalView.current
    // An id that is null, empty or the literal text "null" counts as not a voicemail. With
    // voicemailId "null" the entry is a plain call row with no swipe and no player.
    val isVoicemail = !model.voicemailId.isNullOrEmpty() && model.voicemailId != "null"
    // True only when nonUserExtensionData exists and its isShomi flag is true. A null extension
    // counts as false.
    val isShomi = model.nonUserExtensionData?.isShomi == true
    // The row is one composable lambda so that both branches below draw the same content: with a
    // swipe wrapper for voicemails, and without one otherwise.
    val row = @Composable {
        // The call menu is open when uiState marks this item's stableKey or when RecentViewModel
        // reports it open for model.id. Either source is enough. Voicemail duration is formatted
        // with TimeUtils, and non-voicemails pass an empty string that directionText drops.
        CallLogRow(
            name = model.name,
            time = model.time,
            duration = model.voicemail?.duration?.let { TimeUtils.getDuration(it) } ?: "",
            isExpanded = isExpanded,
            onClick = onClickCall,
            isAnswered = model.isAnswered,
            isVoicemail = isVoicemail,
            voicemailId = model.voicemailId,
            onClickInfo = onClickInfo,
            onClickMessage = onClickMessage,
            callBackNumber = model.callBackNumber,
            pickedUpCaller = model.pickedUpCaller,
            direction = model.direction,
            isCallMenuVisible = state.callMenuKey == item.stableKey || recentViewModel.isCallMenuVisible(model.id),
            sessionId = model.sessionId,
            callRecordingId = model.callRecordingId,
            rosterData = model.rosterData,
            avatarUrl = resolveRecentAvatarUrl(model.rosterData?.avatarUrl, model.localContactData?.avatar?.toString()),
            isTranscriptionAvailable = model.isTranscriptionAvailable,
            onPlayRecording = { model.callRecordingId?.let(onDownloadCallRecording) },
            mediaViewModel = mediaViewModel,
            onOpenTranscription = {
                navController.navigate(ColigoRecentFragmentDirections.actionFragmentRecentsToFragmentTranscription(model.id))
            },
            showHourglass = model.showHourglass,
            onPlayVoicemail = { onDownloadAudio(model.voicemailId) },
            isShomiEnabled = shomiPermissions.enabled,
            canShowTranscription = shomiPermissions.canShowTranscription,
            onDeleteVoicemail = onDeleteVoicemail,
            isVoicemailSeen = model.isVoicemailSeen,
            isShomi = isShomi,
            cType = model.cType,
            answeredBy = model.answeredBy?.name,
            country = model.country,
            forwardedTo = model.forwardedTo,
            canListenRecordings = shomiPermissions.canListenRecordings,
            onCall = {
                recentViewModel.closeCallMenu()
                if (!callBannerViewModel.isTransferModeOn) CallsUtils.executeCallAction(view, model.callBackNumber)
            },
            onDismissCallMenu = { recentViewModel.closeCallMenu() },
        )
    }
    // Non-voicemails return here before any swipe state is remembered, so plain calls get no
    // dismiss behaviour and no undo snackbar.
    if (!isVoicemail) {
        row()
        return
    }
    val scope = rememberCoroutineScope()
    val dismissState = rememberSwipeToDismissBoxState()
    // Both strings are resolved during composition because stringResource cannot be called from
    // the coroutine that shows the snackbar.
    val snackText = stringResource(R.string.coligo_voicemail_deleted)
    val undo = stringResource(R.string.coligo_undo)
    // Keyed on the settled swipe value, so the effect reruns each time the box settles. It acts
    // only on EndToStart, meaning a completed right-to-left swipe, and hands deletion, the
    // snackbar and undo to CallLogDismissAction.
    LaunchedEffect(dismissState.currentValue) {
        if (dismissState.currentValue == SwipeToDismissBoxValue.EndToStart) {
            CallLogDismissAction(mediaViewModel, scope, dismissState, scaffoldState, snackText, undo, onDeleteVoicemail, recentViewModel)()
        }
    }
    // Start-to-end swipes are disabled, so only the leftward swipe that reveals the end-aligned
    // delete icon can dismiss an entry.
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete),
                    tint = AppTheme.colors.system.colorError.main.value.toColor())
            }
        },
    ) { row() }
}

/**
 * A call log row: avatar, name, direction with number and country, time, and an info button that
 * opens the call menu. Expanded voicemails show a player; expanded calls with a recording can
 * play it; entries with a transcript or analysis can open it.
 */
@Composable
fun CallLogRow(
    name: String,
    time: String,
    duration: String,
    isExpanded: Boolean,
    onClick: () -> Unit,
    isAnswered: Boolean,
    isVoicemail: Boolean,
    voicemailId: String?,
    onClickInfo: () -> Unit,
    onClickMessage: () -> Unit,
    callBackNumber: String,
    pickedUpCaller: String?,
    direction: CallDirection,
    isCallMenuVisible: Boolean,
    sessionId: String,
    callRecordingId: String?,
    rosterData: RecentRosterData?,
    avatarUrl: String,
    isTranscriptionAvailable: Boolean,
    onPlayRecording: () -> Unit,
    mediaViewModel: MediaPlayerViewModel,
    onOpenTranscription: () -> Unit,
    showHourglass: Boolean,
    onPlayVoicemail: () -> Unit,
    isShomiEnabled: Boolean,
    canShowTranscription: Boolean,
    onDeleteVoicemail: () -> Unit,
    isVoicemailSeen: Boolean,
    isShomi: Boolean,
    cType: String?,
    answeredBy: String?,
    country: String?,
    forwardedTo: String?,
    canListenRecordings: Boolean = true,
    onCall: () -> Unit = {},
    onDismissCallMenu: () -> Unit = {},
) {
    // A call counts as missed when its direction is MISSED or when it is an unanswered incoming
    // call. An unanswered OUTGOING call does not count as missed.
    val missed = direction == CallDirection.MISSED || (direction == CallDirection.INCOMING && !isAnswered)
    // Missed calls get the error colour for the name, and directionIcon also receives missed so
    // the icon and its tint agree.
    val nameColor = if (missed) AppTheme.colors.system.colorError.main.value.toColor()
    else AppTheme.colors.neutral.color900.value.toColor()
    val secondaryColor = AppTheme.colors.neutral.color600.value.toColor()
    val brandColor = AppTheme.colors.brand.color600.value.toColor()

    // The whole row is clickable through onClick, which the caller uses to expand or collapse it.
    // Padding is applied after clickable, so the touch area includes the padding.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AvatarWithPresence(avatar = avatarUrl, showPresence = rosterData?.showPresenceBadge == true)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // An unseen voicemail uses subtitle1 and every other entry uses body1, which makes
                // new voicemails stand out.
                Text(
                    text = name,
                    color = nameColor,
                    style = if (isVoicemail && !isVoicemailSeen) MaterialTheme.typography.subtitle1 else MaterialTheme.typography.body1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painterResource(directionIcon(direction, missed)),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (missed) nameColor else secondaryColor,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = directionText(direction, missed, country, answeredBy, forwardedTo, pickedUpCaller, duration),
                        color = secondaryColor,
                        style = MaterialTheme.typography.body2,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The hourglass is drawn only when the model sets showHourglass, before the time text.
            if (showHourglass) {
                Icon(Icons.Default.HourglassEmpty, contentDescription = null, modifier = Modifier.size(16.dp), tint = secondaryColor)
            }
            Text(text = time, color = secondaryColor, style = MaterialTheme.typography.caption)
            Box {
                // The info button only reports the tap through onClickInfo. Whether the menu opens
                // is decided by the caller through isCallMenuVisible.
                IconButton(onClick = onClickInfo) {
                    Icon(painterResource(R.drawable.ic_info), contentDescription = stringResource(R.string.coligo_details), tint = brandColor)
                }
                DropdownMenu(expanded = isCallMenuVisible, onDismissRequest = onDismissCallMenu) {
                    // With an empty callBackNumber the call item is left out, and the menu offers
                    // only details.
                    if (callBackNumber.isNotEmpty()) {
                        DropdownMenuItem(onClick = onCall) { Text("${stringResource(R.string.coligo_call)} $callBackNumber") }
                    }
                    // The menu is dismissed first so that it is closed before onClickMessage
                    // navigates or shows the details.
                    DropdownMenuItem(onClick = { onDismissCallMenu(); onClickMessage() }) {
                        Text(stringResource(R.string.coligo_details))
                    }
                }
            }
        }
        // The player appears only for expanded voicemails. Expanded calls with a recording use the
        // play-recording button below instead.
        if (isExpanded && isVoicemail) {
            VoicemailPlayer(mediaViewModel, onPlayVoicemail, onDeleteVoicemail)
        }
        // Voicemail transcripts need only isTranscriptionAvailable. Other entries also need shomi
        // enabled and canShowTranscription. For example, an available call transcript with
        // canShowTranscription false shows no transcript button.
        val showTranscript = isTranscriptionAvailable && (isVoicemail || (isShomiEnabled && canShowTranscription))
        // Voicemails never show this button. A call shows it only when it has a non-empty
        // recording id, shomi is enabled and canListenRecordings is true.
        val showPlayRecording = !isVoicemail && !callRecordingId.isNullOrEmpty() && isShomiEnabled && canListenRecordings
        // isShomi alone also composes the row, and in that case it holds no button unless one of
        // the two conditions above is true.
        if (showTranscript || showPlayRecording || isShomi) {
            Row(modifier = Modifier.padding(start = 52.dp)) {
                if (showPlayRecording) {
                    TextButton(onClick = onPlayRecording) { Text(stringResource(R.string.coligo_play_recording), color = brandColor) }
                }
                if (showTranscript) {
                    TextButton(onClick = onOpenTranscription) { Text(stringResource(R.string.coligo_transcript), color = brandColor) }
                }
            }
        }
    }
}

/**
 * Branch order sets precedence. VOICEMAIL wins over missed, and missed wins over OUTGOING, so a
 * MISSED or unanswered incoming call gets the missed icon and everything else falls back to
 * incoming.
 */
private fun directionIcon(direction: CallDirection, missed: Boolean): Int = when {
    direction == CallDirection.VOICEMAIL -> R.drawable.icon_filter_voicemail
    missed -> R.drawable.ic_missed_call
    direction == CallDirection.OUTGOING -> R.drawable.ic_outgoing_call
    else -> R.drawable.ic_call_incoming
}

@Composable
private fun directionText(
    direction: CallDirection,
    missed: Boolean,
    country: String?,
    answeredBy: String?,
    forwardedTo: String?,
    pickedUpCaller: String?,
    duration: String,
): String {
    // Follows the same precedence as directionIcon. A non-empty country selects the variant of
    // each string that takes the country as an argument.
    val base = when {
        direction == CallDirection.VOICEMAIL -> stringResource(R.string.voicemail)
        missed -> if (country.isNullOrEmpty()) stringResource(R.string.missed_call)
        else stringResource(R.string.missed_call_from_country, country)
        direction == CallDirection.OUTGOING -> if (country.isNullOrEmpty()) stringResource(R.string.outgoing_call)
        else stringResource(R.string.outgoing_call_to_country, country)
        else -> if (country.isNullOrEmpty()) stringResource(R.string.incoming_call)
        else stringResource(R.string.incoming_call_from_country, country)
    }
    // Only one extra is shown, with forwardedTo first, then answeredBy, then pickedUpCaller.
    // pickedUpCaller reuses the answered-by wording.
    val extra = when {
        !forwardedTo.isNullOrEmpty() -> stringResource(R.string.forwarded_to, forwardedTo)
        !answeredBy.isNullOrEmpty() -> stringResource(R.string.answered_by, answeredBy)
        !pickedUpCaller.isNullOrEmpty() -> stringResource(R.string.answered_by, pickedUpCaller)
        else -> ""
    }
    // Empty parts are dropped before joining. With an empty duration and an answeredBy value the
    // result is "base · extra". With neither, it is the base text alone.
    return listOf(base, duration, extra).filter { it.isNotEmpty() }.joinToString(" · ")
}

/** Play/pause, position and delete of the voicemail that is loaded in the shared player. */
@Composable
private fun VoicemailPlayer(mediaViewModel: MediaPlayerViewModel, onPlayVoicemail: () -> Unit, onDeleteVoicemail: () -> Unit) {
    // The player state is shared by all entries, so every expanded voicemail row shows the
    // position and play state of whatever the one MediaPlayerViewModel has loaded.
    val playback by mediaViewModel.uiState.collectAsState()
    val brandColor = AppTheme.colors.brand.color600.value.toColor()
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onClick = {
            // Nothing loaded yet: fetch the voicemail, which starts playing once it is stored.
            if (playback.duration == 0L) onPlayVoicemail() else mediaViewModel.togglePlayPause()
        }) {
            // Icon and description follow playback.isPlaying, not this row, so the pause icon
            // shows while any loaded audio plays.
            Icon(
                painterResource(if (playback.isPlaying) R.drawable.ic_pause else R.drawable.ic_play),
                contentDescription = stringResource(if (playback.isPlaying) R.string.pause else R.string.play),
                tint = brandColor,
            )
        }
        // The slider works in fractions from 0 to 1 and the division is guarded for a zero
        // duration. With position 15000 and duration 60000 it shows 0.25, and dragging to 0.5
        // calls seekTo(30000).
        Slider(
            value = if (playback.duration > 0) playback.position.toFloat() / playback.duration else 0f,
            onValueChange = { fraction -> mediaViewModel.seekTo((fraction * playback.duration).toLong()) },
            modifier = Modifier.weight(1f),
        )
        // Deletes through the same callback the swipe path receives from the caller, without the
        // swipe's undo snackbar in between.
        IconButton(onClick = onDeleteVoicemail) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete), tint = brandColor)
        }
    }
}

/**
 * The recents "sources" screen: which directions are listed (incoming, outgoing, unread), saved
 * with the view model's source filters.
 */
@Composable
fun RecentSourcesContent(viewModel: RecentViewModel, navController: NavController) {
    // Uses the same fixed theme lookup as the recents tab, so both screens share colours.
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                    // The close icon only navigates up. It does not save or refilter, but any
                    // checkbox change already written into the view model's flags stays there.
                    NavigationAppBar(
                        title = stringResource(R.string.sources),
                        navigationIcon = {
                            IconButton(onClick = { navController.navigateUp() }) {
                                Icon(painterResource(R.drawable.icon_close), contentDescription = stringResource(R.string.cancel),
                                    tint = AppTheme.colors.neutral.color900.value.toColor())
                            }
                        },
                        actions = {
                            TextButton(onClick = {
                                viewModel.filterRecentSources =
                                    viewModel.filterIncomingCalls || viewModel.filterOutgoingCalls || viewModel.filterUnread
                                viewModel.saveSourceFilters()
                                viewModel.filterRecents()
                                navController.navigateUp()
                            }) {
                                // The Save action sets filterRecentSources to true only when at
                                // least one of the three flags is on. It then persists the flags,
                                // reapplies the filter and leaves the screen. The flag must be set
                                // before saveSourceFilters runs so the saved state includes it.
                                Text(stringResource(R.string.coligo_save), color = AppTheme.colors.brand.color600.value.toColor())
                            }
                        },
                    )
                }
            },
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp)) {
                // Each checkbox writes its new value straight into the view model property on
                // every toggle. Nothing is applied to the list until Save runs filterRecents.
                FilterPopupCheckboxRow(stringResource(R.string.incoming), viewModel.filterIncomingCalls, true) {
                    viewModel.filterIncomingCalls = it
                }
                FilterPopupCheckboxRow(stringResource(R.string.outgoing), viewModel.filterOutgoingCalls, true) {
                    viewModel.filterOutgoingCalls = it
                }
                FilterPopupCheckboxRow(stringResource(R.string.unread), viewModel.filterUnread, true) {
                    viewModel.filterUnread = it
                }
            }
        }
    }
}
