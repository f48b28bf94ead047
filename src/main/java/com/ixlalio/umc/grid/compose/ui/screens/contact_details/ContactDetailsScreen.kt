/*
 * Shows one contact's details and history in a LazyColumn. Its first item holds the header and the
 * tab row, followed by either the contact's phone numbers and emails or the contact's recents.
 * Most data and actions come from the ContactDetailsViewModel that viewModel() returns; the caller
 * supplies the recents, voicemail playback, and voicemail download and deletion. The save action
 * receives a lambda that requests READ_CONTACTS, and the permission result stores the answer in
 * the view model and, when granted, opens showPopupMenu. Each voicemail row switches between its
 * collapsed row and VoicemailExpandStateContactDetails by comparing its index with the stored
 * opened index.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.PopupMenu
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Slider
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.components.AvatarWithPresence
import com.ixlalio.umc.grid.compose.ui.components.ClipboardCopyTextField
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoContactDetailsFragmentDirections
import com.ixlalio.umc.grid.compose.ui.screens.components.ReachCallerIDChooser
import com.ixlalio.umc.grid.compose.ui.screens.recents.DateItem
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.ContactDetailsViewModel
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallDirection
import com.ixlalio.umc.grid.compose.viewmodel.recent.ColigoUICallLog
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.media_player.MediaPlayerViewModel

/**
 * Contact details of the grid build: the contact's header with call, chat, favourite and save
 * actions, the caller ID for outgoing calls, and the Recents and Profile tabs. The details come
 * from the fragment's [ContactDetailsViewModel]; [uiState] holds this contact's recents.
 */
@Composable
fun ColigoContactDetailsContent(
    navController: NavController,
    mediaViewModel: MediaPlayerViewModel,
    uiState: List<RecentListItem>,
    fetchVoiceMessage: (String) -> Unit,
    deleteVoiceMessage: (String) -> Unit,
    getContactRecents: (String) -> Unit,
) {
    val viewModel: ContactDetailsViewModel = viewModel()
    val context = LocalContext.current
    val view = LocalView.current
    val displayName by viewModel.displayName.collectAsState()
    val avatar by viewModel.avatar.observeAsState("")
    val selectedCallerID = viewModel.selectedCallerID.collectAsState()
    // Both are kept as State objects rather than delegated values. The caller ID is read through
    // .value for ReachCallerIDChooser, and the playback state is passed whole to the voicemail
    // content.
    val playback = mediaViewModel.uiState.collectAsState()
    // -1 is the starting value until the LiveData emits. It matches no row index, so every
    // voicemail starts collapsed.
    val openedIndex by viewModel.previouslyOpenedVoicemailItemIndex.observeAsState(-1)
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation,
    // and Recents is shown first.
    var tab by rememberSaveable { mutableStateOf(ProfileTab.Recents) }
    // This starts as the composition's root view. The same MutableState goes to ContactSaveAction
    // and is read again when the permission result arrives, so the popup anchors to whatever view
    // it holds at that moment.
    val anchorView = remember { mutableStateOf<View?>(view) }
    // This is read once per composition and shared by the Call button, the save action and the
    // permission callback. A null or empty number hides Call.
    val numberToCall = viewModel.getNumberToCall()
    // The result always updates isPermissionGranted first. On a grant it then opens the save menu
    // for numberToCall; on a denial nothing is shown.
    val contactsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.isPermissionGranted.value = granted
        if (granted) showPopupMenu(context, anchorView.value, numberToCall)
    }

    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        // Read inside AppTheme, so the colour comes from the brand selected here.
        val brandColor = AppTheme.colors.brand.color600.value.toColor()
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                    NavigationAppBar(
                        title = "",
                        navigationIcon = {
                            IconButton(onClick = { navController.navigateUp() }, content = backIcon)
                        },
                        actions = {
                            if (viewModel.isRosterUser == true || viewModel.isPhonebookContact == true) {
                                // The star is offered only for roster users and phonebook
                                // contacts. Both flags are nullable, and null counts as false. The
                                // tint reflects isFavourite, and FavouritesClickAction builds the
                                // click handler from the view model and the context.
                                IconButton(onClick = FavouritesClickAction(viewModel, context)) {
                                    Icon(
                                        painterResource(R.drawable.ic_star),
                                        contentDescription = stringResource(R.string.favourites),
                                        tint = if (viewModel.isFavourite.value) brandColor
                                        else AppTheme.colors.neutral.color400.value.toColor(),
                                    )
                                }
                            }
                        },
                    )
                }
            },
        ) { innerPadding ->
            LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Presence is drawn only for roster users, using the colour the view model
                        // returns.
                        AvatarWithPresence(
                            avatar = avatar,
                            size = 80.dp,
                            presenceSize = 16.dp,
                            showPresence = viewModel.isRosterUser == true,
                            presenceColor = viewModel.getContactPresenceColor(),
                        )
                        Spacer(Modifier.height(8.dp))
                        ClipboardCopyTextField(displayName, Modifier)
                        // Job title, company and extension each appear only when non-empty and not
                        // the literal text "null", so missing fields leave no blank lines. For
                        // example, with only an extension set, exactly one line shows.
                        listOf(viewModel.jobTitle.value, viewModel.companyName.value, viewModel.extension.value)
                            .filter { it.isNotEmpty() && it != "null" }
                            .forEach {
                                Text(it, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.body2)
                            }
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Call is hidden when there is no number. A tap passes the view and
                            // the number to CallsUtils.executeCallAction.
                            if (!numberToCall.isNullOrEmpty()) {
                                TextButton(onClick = { CallsUtils.executeCallAction(view, numberToCall) }) {
                                    Text(stringResource(R.string.coligo_call), color = brandColor)
                                }
                            }
                            // The AI assistant has its own details screen, so a contact here is never Shomi.
                            if (viewModel.isChatAvailableForUser(stringResource(R.string.anonymous))) {
                                TextButton(onClick = ChatOpenAction(false, viewModel.userId, context, getContactRecents)) {
                                    Text(stringResource(R.string.coligo_message), color = brandColor)
                                }
                            }
                            // Save is offered only when the contact is neither a roster user nor a
                            // local contact, with null counting as neither. ContactSaveAction gets
                            // the lambda that requests READ_CONTACTS, and the launcher above
                            // handles the result.
                            if (viewModel.isRosterUser != true && viewModel.isUserLocalContact != true) {
                                TextButton(onClick = ContactSaveAction(context, numberToCall, {
                                    contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                                }, anchorView)) {
                                    Text(stringResource(R.string.coligo_save_contact), color = brandColor)
                                }
                            }
                        }
                        // Choosing a caller ID navigates to the caller ID screen, and the chosen
                        // one is read back from the view model's flow.
                        ReachCallerIDChooser(
                            onChooserClicked = {
                                navController.navigate(ColigoContactDetailsFragmentDirections.actionFragmentContactDetailsToFragmentReachCallerId())
                            },
                            selectedCallerID = selectedCallerID.value,
                        )
                    }
                    // selectedTabIndex is the enum ordinal, so the tabs below must appear in
                    // ProfileTab's declaration order, Recents before Profile. Otherwise the
                    // indicator marks the wrong tab.
                    TabRow(
                        selectedTabIndex = tab.ordinal,
                        backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                        contentColor = brandColor,
                    ) {
                        Tab(selected = tab == ProfileTab.Recents, onClick = { tab = ProfileTab.Recents }) {
                            Text(stringResource(R.string.recents), modifier = Modifier.padding(12.dp))
                        }
                        Tab(selected = tab == ProfileTab.Profile, onClick = { tab = ProfileTab.Profile }) {
                            Text(stringResource(R.string.coligo_profile), modifier = Modifier.padding(12.dp))
                        }
                    }
                }
                // The header item above stays the same on both tabs; only the items after it
                // change with the tab.
                if (tab == ProfileTab.Profile) {
                    items(viewModel.phoneNumberList.size) { index ->
                        val phone = viewModel.phoneNumberList[index]
                        // Each number row places a call on tap. Its label comes from passing the
                        // stored label through getDialogType and resolving the result with the
                        // context.
                        DetailRow(
                            label = viewModel.getDialogType(phone.label).getString(context),
                            value = phone.number,
                        ) { CallsUtils.executeCallAction(view, phone.number) }
                    }
                    items(viewModel.emailList.size) { index ->
                        val email = viewModel.emailList[index]
                        DetailRow(label = stringResource(R.string.email), value = email.email) {
                            // ACTION_SENDTO with a mailto: URI limits the choice to apps that send
                            // email, addressed to this entry.
                            context.startActivity(Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:${email.email}")))
                        }
                    }
                } else {
                    // Recents mix date separators and call entries. The index passed on is the
                    // position in uiState, and that is the value
                    // previouslyOpenedVoicemailItemIndex is compared with.
                    items(uiState.size) { index ->
                        when (val item = uiState[index]) {
                            is RecentListItem.DateSeparator -> DateItem(item)
                            is RecentListItem.CallLogItem -> {
                                val voicemail = item.model.voicemail
                                // A call entry with a voicemail gets the expandable voicemail
                                // content, expanded when its index equals the stored opened index;
                                // any other entry gets a plain call row.
                                // ContactDetailsRecentsItemContent returns a composable, which the
                                // trailing () runs immediately.
                                if (voicemail != null) {
                                    ContactDetailsRecentsItemContent(
                                        voicemail = voicemail,
                                        viewModel = viewModel,
                                        index = index,
                                        mediaPlayerViewModel = mediaViewModel,
                                        isExpanded = openedIndex == index,
                                        uiState = playback,
                                        onDownloadAudio = fetchVoiceMessage,
                                        onDeleteVoicemail = deleteVoiceMessage,
                                        context = context,
                                        navController = navController,
                                        modifier = Modifier.padding(horizontal = 16.dp),
                                    )()
                                } else {
                                    ContactDetailsCallItem(item.model, viewModel, navController)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailRow(label: String, value: String, onClick: () -> Unit) {
    // The whole row is the click target, with the label in caption style above the value.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(label, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.caption)
        Text(value, color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.body1)
    }
}

/** A call of this contact; a tap opens the call details. */
@Composable
private fun ContactDetailsCallItem(model: ColigoUICallLog, viewModel: ContactDetailsViewModel, navController: NavController) {
    val context = LocalContext.current
    // The state text is resolved once from the direction and the answered flag. It serves both as
    // the row's label and as the state passed on to call details.
    val state = viewModel.resolveCallStateText(model.direction, model.isAnswered, context)
    val raw = model.rawCallLog
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            // Each missing field becomes an empty string. from and fromNumber both get the caller,
            // and to and toNumber both get the callee. The connected party falls back from the
            // answering user's name to the picked-up caller, then to empty.
            viewModel.navigateToCallDetails(
                from = model.caller ?: "",
                fromNumber = model.caller ?: "",
                to = model.callee ?: "",
                toNumber = model.callee ?: "",
                connectedParty = model.answeredBy?.name ?: model.pickedUpCaller ?: "",
                date = model.time,
                startTime = raw?.startTime ?: "",
                endTime = raw?.endTime ?: "",
                direction = model.direction.name,
                state = state,
                forwardedTo = model.forwardedTo ?: "",
                queueOrGroup = model.destinationName ?: "",
                duration = raw?.duration ?: "",
                navigationController = navController,
            )
        }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // OUTGOING, MISSED and VOICEMAIL each have their own icon; every other direction, incoming
        // included, uses the incoming icon.
        Icon(
            painterResource(
                when (model.direction) {
                    CallDirection.OUTGOING -> R.drawable.ic_outgoing_call
                    CallDirection.MISSED -> R.drawable.ic_missed_call
                    CallDirection.VOICEMAIL -> R.drawable.icon_filter_voicemail
                    else -> R.drawable.ic_call_incoming
                }
            ),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppTheme.colors.neutral.color600.value.toColor(),
        )
        Spacer(Modifier.width(8.dp))
        Text(state, modifier = Modifier.weight(1f), color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.body1)
        Text(model.time, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.caption)
    }
}

/** The collapsed voicemail row: its icon and length; a tap expands or collapses it. */
@Composable
fun ContactDetailsVoicemailItem(durationFormatted: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painterResource(R.drawable.icon_filter_voicemail),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppTheme.colors.neutral.color600.value.toColor(),
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.voicemail), modifier = Modifier.weight(1f),
            color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.body1)
        // The length is shown exactly as the caller formatted it.
        Text(durationFormatted, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.caption)
    }
}

/**
 * The expanded voicemail: play/pause (the first play downloads the message), position, and the
 * share, delete and transcript actions.
 */
@Composable
fun VoicemailExpandStateContactDetails(
    currentPosition: Long,
    duration: Long,
    isPlaying: Boolean,
    isExpanded: Boolean,
    isShowingPlayButton: Boolean,
    onSeek: (Long) -> Unit,
    onTogglePlayPause: () -> Unit,
    onNotifySkip: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    showTranscript: Boolean,
    onTranscript: () -> Unit,
    modifier: Modifier,
) {
    // A collapsed item draws nothing here, so the caller can call this every time, next to the
    // collapsed row.
    if (!isExpanded) return
    val brandColor = AppTheme.colors.brand.color600.value.toColor()
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A duration of 0 is treated as no audio yet, so the first tap downloads instead of
            // toggling playback. onNotifySkip also runs after either path whenever
            // isShowingPlayButton is false.
            IconButton(onClick = {
                if (duration == 0L) onDownload() else onTogglePlayPause()
                if (!isShowingPlayButton) onNotifySkip()
            }) {
                Icon(
                    painterResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play),
                    contentDescription = stringResource(if (isPlaying) R.string.pause else R.string.play),
                    tint = brandColor,
                )
            }
            // The slider works on a 0 to 1 fraction. At position 15000 of 60000 it sits at 0.25,
            // and dragging it to 0.5 seeks to 30000. With a zero duration it stays at 0, and any
            // seek becomes 0.
            Slider(
                value = if (duration > 0) currentPosition.toFloat() / duration else 0f,
                onValueChange = { onSeek((it * duration).toLong()) },
                modifier = Modifier.weight(1f),
            )
        }
        Row {
            IconButton(onClick = onShare) {
                Icon(Icons.Default.Share, contentDescription = stringResource(R.string.coligo_share), tint = brandColor)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete), tint = brandColor)
            }
            // Transcript is offered only when showTranscript is true.
            if (showTranscript) {
                TextButton(onClick = onTranscript) { Text(stringResource(R.string.coligo_transcript), color = brandColor) }
            }
        }
    }
}

/** Opens the transcript of the recent with this id. */
internal fun navigateToTranscription(id: Int, navController: NavController) {
    // The id is passed as a string navigation argument, so 42 becomes "42".
    navController.navigate(ColigoContactDetailsFragmentDirections.actionFragmentContactDetailsToFragmentTranscription(id.toString()))
}

/**
 * Offers to save [phoneNumber] as a new device contact or to add it to an existing one. Without
 * an anchor the contacts app's own chooser opens.
 */
internal fun showPopupMenu(context: Context, anchorView: View?, phoneNumber: String?) {
    // Both actions start from the contact item type, with the number as the phone extra.
    // ACTION_INSERT then replaces the type with the raw-contact type, while ACTION_INSERT_OR_EDIT
    // keeps the contact item type.
    fun insert(action: String) {
        val intent = Intent(action).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
            .putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber)
        if (action == Intent.ACTION_INSERT) intent.setType(ContactsContract.RawContacts.CONTENT_TYPE)
        context.startActivity(intent)
    }
    // With no anchor there is no menu, and the insert-or-edit screen opens directly.
    if (anchorView == null) {
        insert(Intent.ACTION_INSERT_OR_EDIT)
        return
    }
    PopupMenu(context, anchorView).apply {
        // The listener tells the items apart by their ids, 0 and 1. Id 0 creates a new contact
        // with ACTION_INSERT, and any other id adds the number to an existing contact.
        menu.add(0, 0, 0, R.string.coligo_create_contact)
        menu.add(0, 1, 1, R.string.coligo_add_to_contact)
        setOnMenuItemClickListener { item ->
            insert(if (item.itemId == 0) Intent.ACTION_INSERT else Intent.ACTION_INSERT_OR_EDIT)
            // Returning true marks the click as handled.
            true
        }
        show()
    }
}
