/*
 * Composes the contact details screen from SwyxContactDetailsViewModel state. Favourites, network
 * status, the caller ID choice and voicemail playback come from the other view models passed in.
 * Everything sits in one LazyColumn: a header with back and the favourite star, the profile block
 * with actions, the number and email lines, then, when enabled, the recent calls and voicemails
 * under date headings. Call rows open call details through callDetailsDirections, voicemail rows
 * expand one at a time to show player controls, and the caller ID action opens SwyxCallerIdDialog
 * over the list.
 */
package com.ixlalio.umc.swyx.screens

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.swyx.entity.SwyxCallDirection
import com.galvevik.vera.swyx.entity.model.RecentCallState
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_COMPANY
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_EMPLOYEE
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_PHONEBOOK
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragmentDirections
import com.ixlalio.umc.swyx.model.CallHistoryItem
import com.ixlalio.umc.swyx.model.DateUIRecentItem
import com.ixlalio.umc.swyx.model.SwyxBLFOption
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.swyx.viewmodel.SwyxCallerIDViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxContactDetailsViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel
import com.ixlalio.umc.utils.NavigateTo
import com.ixlalio.umc.utils.common.time.IMUtils
import kotlinx.coroutines.launch
import network.NetworkViewModel

internal val TAG: String = "SwyxContactDetails"

/**
 * Contact details: picture, name, presence and status, the numbers and email addresses, call,
 * message and caller ID actions, and the calls and voicemails with this contact.
 */
@Composable
fun SwyxContactDetailsContent(
    favoriteViewModel: SwyxFavoriteViewModel,
    networkViewModel: NetworkViewModel,
    callerIDViewModel: SwyxCallerIDViewModel,
    navController: NavController,
    mediaViewModel: MediaPlayerViewModel,
    downloadAudio: (Long) -> Unit,
    onMessageClick: (String) -> Unit,
) {
    // The view model comes from the nearest ViewModelStoreOwner, so recomposition reuses the
    // instance held there rather than creating a new one.
    val viewModel: SwyxContactDetailsViewModel = viewModel()
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val isNetworkConnected by networkViewModel.networkStatus.collectAsState()
    // Until the LiveData emits, the extension reads as empty and recents count as shown.
    val extension by viewModel.extension.observeAsState("")
    val displayRecents by viewModel.displayRecents.observeAsState(true)
    val tempCallerIdKey by callerIDViewModel.tempCallerIDKey.collectAsState()
    val playback by mediaViewModel.uiState.collectAsState()
    // Dialog visibility, the open voicemail and the star are remembered across recompositions. A
    // value of -1 in expandedVoicemail means no voicemail is open.
    val showCallerIdDialog = remember { mutableStateOf(false) }
    val expandedVoicemail = remember { mutableStateOf(-1) }
    // A null isFavourite from the view model counts as false.
    val isFavourite = remember { mutableStateOf(viewModel.isFavourite == true) }
    // Colleagues and shared contacts follow the favourites list; phone contacts keep their own flag.
    when (viewModel.contactType) {
        // This runs on each recomposition and overwrites the remembered flag for these two types.
        // A userId that is not a number, an empty one included, leaves the flag as it was.
        CONTACT_TYPE_EMPLOYEE -> viewModel.userId?.toLongOrNull()?.let { isFavourite.value = favoriteViewModel.isFavouriteEmployee(it) }
        CONTACT_TYPE_COMPANY -> isFavourite.value = favoriteViewModel.isFavouriteCompanyContact(viewModel.displayName.value)
    }

    AppTheme(Brand.findBrandByBuildName("swyx")) {
        val textColor = AppTheme.colors.neutral.color900.value.toColor()
        val secondaryColor = AppTheme.colors.neutral.color600.value.toColor()
        val brandColor = AppTheme.colors.brand.color600.value.toColor()
        // Header, profile, numbers, emails and recents all live in one LazyColumn, so they scroll
        // together.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.surface.base.value.toColor())
                .statusBarsPadding()
        ) {
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.content_description_back),
                            tint = textColor
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // The star is offered only for contact types 1 through 3. When offline, it
                    // stays enabled only for phonebook contacts. The handler from
                    // SwyxFavouriteAction receives the isFavourite state, and the icon reflects
                    // whatever value that state holds.
                    if (viewModel.contactType in 1..3) {
                        IconButton(
                            enabled = isNetworkConnected || viewModel.contactType == CONTACT_TYPE_PHONEBOOK,
                            onClick = SwyxFavouriteAction(viewModel, favoriteViewModel, isFavourite)
                        ) {
                            Icon(
                                imageVector = if (isFavourite.value) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                contentDescription = stringResource(R.string.favourites),
                                tint = brandColor
                            )
                        }
                    }
                }
            }
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SwyxAvatar(viewModel.displayName.value, viewModel.avatar.value, viewModel.presenceAvatarOption.value, 96)
                    Spacer(Modifier.height(12.dp))
                    Text(viewModel.displayName.value, color = textColor, fontSize = 22.sp, textAlign = TextAlign.Center)
                    // presenceTextAvatar holds a string resource id, which is resolved here.
                    val presenceText = stringResource(viewModel.presenceTextAvatar.value)
                    val blf = viewModel.blfOption.value
                    // Example: presence "Available", BLF Idle and job title "Engineer" join as
                    // "Available • Engineer". The Idle BLF and any blank part are dropped, and
                    // when all three are blank no status line appears.
                    val status = listOf(
                        presenceText,
                        if (blf != SwyxBLFOption.Idle) stringResource(blf.displayNameResource) else "",
                        viewModel.jobTitle ?: ""
                    ).filter { it.isNotBlank() }.joinToString(" • ")
                    if (status.isNotEmpty()) {
                        Text(status, color = secondaryColor, fontSize = 14.sp, textAlign = TextAlign.Center)
                    }
                    if (viewModel.companyName.value.isNotEmpty()) {
                        Text(viewModel.companyName.value, color = secondaryColor, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    // The call and caller ID actions are always shown. The message action appears
                    // only when chat is available for this user, and it passes chatUserId to
                    // onMessageClick.
                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        DetailsAction(Icons.Filled.Call, stringResource(R.string.phone)) {
                            // SwyxContactCallAction is built with the remembered scope and invoked
                            // with the launched coroutine's own scope as its argument.
                            scope.launch { SwyxContactCallAction(viewModel, scope, view, navController).invoke(this) }
                        }
                        if (viewModel.isChatAvailableForUser) {
                            DetailsAction(null, stringResource(R.string.im_new_message)) {
                                onMessageClick(viewModel.chatUserId.value)
                            }
                        }
                        // The dialog's selection is held in the caller ID view model's temporary
                        // key, which is also the key the dialog shows as selected.
                        DetailsAction(null, stringResource(R.string.caller_id)) {
                            showCallerIdDialog.value = true
                        }
                    }
                }
                Divider(color = AppTheme.colors.neutral.color100.value.toColor())
            }
            // Local, unknown and phonebook contacts list their own numbers with their stored
            // labels; other contacts list employee numbers labelled through getEmployeeNumLabel.
            // Example: no employee numbers but extension "201" gives one row "201" labelled as the
            // extension, and with both empty the section has no rows.
            val numbers: List<Pair<String, String>> =
                if (viewModel.isLocalContact || viewModel.isUnknown == true || viewModel.isPhonebookContact == true) {
                    viewModel.localPhoneNumberList.map { it.number to it.label }
                } else {
                    val list = viewModel.employeeNumbers.map { it to context.getString(viewModel.getEmployeeNumLabel(it)) }
                    if (list.isEmpty() && extension.isNotEmpty()) {
                        listOf(extension to context.getString(R.string.phone_number_extension))
                    } else {
                        list
                    }
                }
            // Tapping a number dials it through CallsUtils, using the current view.
            items(numbers) { (number, label) ->
                DetailsLine(label, number, Icons.Filled.Call) { CallsUtils.executeCallAction(view, number) }
            }
            // emailList is copied with toList before it is handed to items.
            items(viewModel.emailList.toList()) { email ->
                DetailsLine(stringResource(R.string.email), email, Icons.Filled.Email) { NavigateTo.sendEmail(context, email) }
            }
            if (displayRecents) {
                // Keys come from item ids, so every id in filteredList, date headings included,
                // must be unique, because LazyColumn rejects a repeated key.
                items(viewModel.filteredList.toList(), key = { it.id }) { item ->
                    when (item) {
                        is DateUIRecentItem -> Text(
                            text = item.date,
                            color = secondaryColor,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
                        )

                        is CallHistoryItem -> ContactCallRow(viewModel, item, navController)
                        is VoiceMessageItem -> {
                            // The voicemail's position in filteredList identifies it in
                            // expandedVoicemail, so at most one voicemail is open at a time.
                            val index = viewModel.filteredList.indexOf(item)
                            Column {
                                DetailsLine(
                                    stringResource(R.string.voicemail),
                                    formatTime(context, item.startTime),
                                    null
                                ) {
                                    // Playback is stopped on every tap, so both collapsing and
                                    // opening another voicemail end the audio that was playing.
                                    mediaViewModel.stop()
                                    if (expandedVoicemail.value == index) {
                                        expandedVoicemail.value = -1
                                    } else {
                                        // Opening marks the message as seen and asks downloadAudio
                                        // for the audio, using the call id.
                                        expandedVoicemail.value = index
                                        item.isSeen.value = true
                                        downloadAudio(item.item.callId.toLong())
                                    }
                                }
                                if (expandedVoicemail.value == index) {
                                    // The controls read isPlaying, position and duration from the
                                    // media view model's collected ui state.
                                    VoicemailPlayerControls(mediaViewModel, playback.isPlaying, playback.position, playback.duration)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The dialog is drawn outside the list but inside the theme. Picking a key updates the
        // temporary caller ID and leaves the dialog open until it is dismissed.
        if (showCallerIdDialog.value) {
            SwyxCallerIdDialog(
                callerIDViewModel = callerIDViewModel,
                selectedKey = tempCallerIdKey,
                onOptionSelected = { callerIDViewModel.setTempCallerIDKey(it) },
                onDismiss = { showCallerIdDialog.value = false }
            )
        }
    }
}

@Composable
private fun ContactCallRow(viewModel: SwyxContactDetailsViewModel, item: CallHistoryItem, navController: NavController) {
    val context = LocalContext.current
    // A null direction or state falls back to the UNKNOWN or UNDEFINED value before the text and
    // the icon are resolved.
    val direction = item.item.mDirection ?: SwyxCallDirection.UNKNOWN.value
    val state = item.item.mState ?: RecentCallState.UNDEFINED.value
    // The same direction text is shown in the row and passed on as the direction argument of the
    // call details destination.
    val directionText = resolveCallDirectionText(direction, state, context, item.country, item.answeredBy)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { navController.navigate(callDetailsDirections(viewModel, item, directionText, context)) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(resolveCallIcon(direction, state)),
            contentDescription = null,
            tint = AppTheme.colors.neutral.color600.value.toColor(),
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(12.dp))
        Text(directionText, modifier = Modifier.weight(1f), color = AppTheme.colors.neutral.color900.value.toColor())
        Text(formatTime(context, item.startTime), color = AppTheme.colors.neutral.color600.value.toColor(), fontSize = 13.sp)
    }
}

/**
 * Maps a call history item to the call details navigation arguments, using empty strings for
 * absent names, numbers, group and forwarding. End time and duration both depend on serverTime
 * parsing mEndTime, and when it gives null both are empty. Otherwise the duration is
 * formatDuration of end minus start; for example, an end of 61000 and a start of 1000 pass 60000.
 */
private fun callDetailsDirections(
    viewModel: SwyxContactDetailsViewModel,
    item: CallHistoryItem,
    directionText: String,
    context: Context,
) = SwyxContactDetailsFragmentDirections.actionFragmentContactDetailsToFragmentCallDetails(
    from = item.item.mCallingName ?: "",
    fromNumber = item.item.mCallingNumber ?: "",
    to = item.item.mCalledName ?: "",
    toNumber = item.item.mCalledNumber ?: "",
    connectedParty = item.item.mConnectedName ?: "",
    date = IMUtils.parseDate(item.startTime, context),
    startTime = formatTime(context, item.startTime),
    endTime = serverTime(item.item.mEndTime)?.let { formatTime(context, it) } ?: "",
    direction = directionText,
    state = viewModel.resolveCallStateText(item.item.mState ?: RecentCallState.UNDEFINED.value, context),
    // A call that reached this user through another called party was forwarded to the party it connected to.
    forwardedTo = item.forwardedFrom?.let { item.item.mConnectedName } ?: "",
    queueOrGroup = item.item.groupContact?.name ?: "",
    duration = serverTime(item.item.mEndTime)?.let { formatDuration(it - item.startTime) } ?: ""
)

/**
 * The server writes times as "/Date(ms)/"; null when absent or in another form.
 */
private fun serverTime(value: String?): Long? =
    value?.substringAfter("/Date(", "")?.substringBefore(")/")?.toLongOrNull()

@Composable
private fun DetailsAction(icon: androidx.compose.ui.graphics.vector.ImageVector?, label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 8 dp around the icon and label also takes the tap. A
    // null icon leaves only the label, as for the message and caller ID actions.
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = AppTheme.colors.brand.color600.value.toColor())
        }
        Text(label, color = AppTheme.colors.brand.color600.value.toColor(), fontSize = 13.sp)
    }
}

@Composable
private fun DetailsLine(
    label: String,
    value: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector?,
    onClick: () -> Unit,
) {
    // The whole row is clickable, with the label above the value in the weighted column. The
    // trailing icon is drawn only when one is given; voicemail lines pass none.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = AppTheme.colors.neutral.color600.value.toColor(), fontSize = 13.sp)
            Text(value, color = AppTheme.colors.neutral.color900.value.toColor(), fontSize = 16.sp)
        }
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = AppTheme.colors.brand.color600.value.toColor())
        }
    }
}
