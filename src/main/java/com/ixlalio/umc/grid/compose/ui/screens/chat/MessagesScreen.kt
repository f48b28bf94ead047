/*
 * Draws one conversation with Jetpack Compose. MessagesScreenContent takes the view model's
 * chatHistory, puts date header strings between the messages in a flat row list, and feeds that
 * list to a LazyColumn. Each row is drawn by MessageItem and MessageBody, or by DateHeader. The
 * view model's editingMessage is shared state: the long-press menu sets it, and MessageInput reads
 * it to choose between sending a new message through onSendMessage and sending an edit through the
 * chat room manager. Scrolling, marking messages seen and loading history run in LaunchedEffects
 * keyed on message ids, so each one restarts only when its key changes.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import android.content.Intent
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import com.galvevik.vera.R
import com.galvevik.vera.grid.activity.GridChatActivity
import com.galvevik.vera.grid.chat.ChatDeleteMessageCallback
import com.galvevik.vera.grid.chat.ChatMessage
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.camera.CameraCaptureMode
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatDetailsActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.TimeUtils
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatMessagesListViewModel
import com.ixlalio.umc.grid.compose.viewmodel.chat.MessageStatus
import com.ixlalio.umc.utils.NavigateTo
import network.NetworkViewModel

/**
 * The conversation of ColigoMessagesActivity: messages with their status, older history on
 * scrolling to the top, the attachment menu and the input field, which also edits a message.
 */
class MessagesScreen {

    /**
     * Entry composable for the screen. onGoBack is wired to the top bar's back icon. onSendMessage
     * receives the trimmed text of a new message, while edits bypass it. loadChatHistory is called
     * by the scroll effect at the bottom of this method whenever the user is scrolling at the top
     * of the list.
     */
    @Composable
    fun MessagesScreenContent(
        networkViewModel: NetworkViewModel,
        activity: ColigoMessagesActivity,
        onSendMessage: (String) -> Unit,
        onGoBack: () -> Unit,
        loadChatHistory: () -> Unit,
    ) {
        // viewModel() returns the instance held by the current ViewModelStoreOwner, so
        // recompositions and the child composables below all work on the same object.
        val viewModel: ChatMessagesListViewModel = viewModel()
        val callBannerViewModel: CallBannerViewModel = viewModel()
        // Collection pauses while the lifecycle is below STARTED. The value enables or disables
        // the attach and send buttons in MessageInput.
        val isConnected by networkViewModel.networkStatus.collectAsStateWithLifecycle()
        // Read so that in-place message updates recompose the list.
        viewModel.messagesVersion
        // toList copies the history, so the row building and effects below work on one stable
        // snapshot even if chatHistory changes during this composition.
        val messages = viewModel.chatHistory.toList()
        // Rows are the messages, oldest first, each day opened by its date.
        val rows = mutableListOf<Any>()
        // Holds the date of the last header added. A message without createdAt adds no header and
        // leaves lastDate unchanged, so dates A, A, null, B yield "A", m1, m2, m3, "B", m4.
        var lastDate: String? = null
        messages.forEach { message ->
            val date = message.createdAt?.let { TimeUtils.resolveDateText(it, activity) }
            // Only a change of date text opens a new header, so consecutive messages from the same
            // day share one.
            if (date != null && date != lastDate) {
                rows.add(date)
                lastDate = date
            }
            rows.add(message)
        }
        val listState = rememberLazyListState()

        // The brand is looked up by a fixed build name, so every AppTheme.colors value read below
        // comes from that brand's palette.
        AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
            Scaffold(
                modifier = Modifier.fillMaxSize().imePadding(),
                backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                topBar = {
                    Column {
                        // The call banner sits above the top bar only while the banner view model
                        // reports a call. Tapping it opens the in-call screen.
                        if (callBannerViewModel.isCallOngoing) {
                            OngoingCallBannerScreen(
                                onClick = { NavigateTo.inCallActivity(activity) },
                                ongoingCallViewModel = callBannerViewModel
                            )
                        }
                        MessagesTopBar(viewModel, activity, onGoBack)
                    }
                },
                bottomBar = {
                    MessageInput(viewModel, activity, isConnected, onSendMessage)
                }
            ) { padding ->
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(padding),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Stable keys keep the scroll position and each row's remembered state, such
                    // as an open menu, tied to its message when older history is inserted above.
                    // The list holds only ChatMessage objects and String dates, so the cast in the
                    // else branch holds.
                    items(rows, key = { row -> if (row is ChatMessage) row.localId else "date_$row" }) { row ->
                        if (row is ChatMessage) MessageItem(row, viewModel, activity) else DateHeader(row as String)
                    }
                }
            }
        }

        // A new last message scrolls to the bottom.
        LaunchedEffect(messages.lastOrNull()?.localId) {
            // rows.lastIndex counts the date headers too, so this lands on the newest message. The
            // effect is keyed on the last localId, so prepending older history does not jump to
            // the bottom.
            if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex)
        }

        // The newest incoming message is marked as seen, which clears the chat's unread count.
        val lastIncoming = messages.lastOrNull { it.direction == ChatMessage.Direction.INCOMING }
        // Keyed on serverId, so the seen call is made again only when a different incoming message
        // becomes the newest. A message without a serverId sends nothing.
        LaunchedEffect(lastIncoming?.serverId) {
            lastIncoming?.serverId?.let { activity.grid.chatRoomManager.setChatMessageSeen(it) }
        }

        // Scrolling up to the top asks once for the history before the oldest loaded message.
        val atTop = listState.firstVisibleItemIndex == 0 && messages.isNotEmpty()
        // Re-keying on the first localId lets the check run again after history is prepended.
        // Requiring isScrollInProgress keeps a screen that simply opens at the top from loading
        // history without a user scroll.
        LaunchedEffect(atTop, messages.firstOrNull()?.localId) {
            if (atTop && listState.isScrollInProgress) loadChatHistory()
        }
    }

    /**
     * Title bar. It shows the back button, an avatar, the chat name and a subtitle, plus an info
     * action that opens the chat details.
     */
    @Composable
    private fun MessagesTopBar(
        viewModel: ChatMessagesListViewModel,
        activity: ColigoMessagesActivity,
        onGoBack: () -> Unit,
    ) {
        // A non-null user is treated as a direct chat. It supplies the avatar and the presence
        // subtitle; otherwise the subtitle shows a member count.
        val directUser = viewModel.directChatUser()
        TopAppBar(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            navigationIcon = {
                IconButton(onClick = onGoBack, content = MessagesScreenLambdas.backArrowIcon)
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Subcomposition lets the loading and error slots hold composable placeholders
                    // while the avatar is fetched or fails.
                    SubcomposeAsyncImage(
                        model = resolveAvatarUrl(directUser?.getFieldValue(RosterUser.AVATAR)),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                        loading = MessagesScreenLambdas.avatarLoadingPlaceholder,
                        error = MessagesScreenLambdas.avatarErrorPlaceholder,
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            text = viewModel.chatName,
                            color = AppTheme.colors.neutral.color900.value.toColor(),
                            style = MaterialTheme.typography.subtitle1,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A direct chat shows the user's presence field, or an empty line when it
                        // is missing.
                        val subtitle = if (directUser != null) {
                            directUser.getFieldValue(RosterUser.PRESENCE_CODE) ?: ""
                        } else {
                            // A group chat shows the number of active members, or 0 when chatRoom
                            // is null.
                            stringResource(R.string.chat_members_count, viewModel.chatRoom?.getActiveMembers(false)?.size ?: 0)
                        }
                        Text(
                            text = subtitle,
                            color = AppTheme.colors.neutral.color600.value.toColor(),
                            style = MaterialTheme.typography.caption,
                            maxLines = 1
                        )
                    }
                }
            },
            actions = {
                IconButton(
                    onClick = {
                        val intent = Intent(activity, ColigoChatDetailsActivity::class.java)
                        intent.putExtra(GridChatActivity.CHAT_ID, activity.chatId)
                        activity.startActivity(intent)
                    },
                    content = MessagesScreenLambdas.infoIcon
                )
            }
        )
    }

    /**
     * Centered caption that opens each day's group of messages.
     */
    @Composable
    private fun DateHeader(date: String) {
        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            Text(
                text = date,
                color = AppTheme.colors.neutral.color600.value.toColor(),
                style = MaterialTheme.typography.caption
            )
        }
    }

    /**
     * One message bubble. It is aligned to the end for outgoing messages and to the start for
     * incoming ones. A long press opens a menu of copy, edit and delete actions.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun MessageItem(message: ChatMessage, viewModel: ChatMessagesListViewModel, activity: ColigoMessagesActivity) {
        viewModel.messagesVersion // a message updated in place is the same object: this read redraws it
        val status = messageStatus(message)
        // Every outgoing status maps to something other than RECEIVED, so isOwn is true for all
        // outgoing messages.
        val isOwn = status != MessageStatus.RECEIVED
        // Remembered per row; the keyed LazyColumn items keep it attached to this message while
        // rows shift.
        var menuExpanded by remember { mutableStateOf(false) }
        val clipboard = LocalClipboardManager.current
        val bubbleColor = if (isOwn) AppTheme.colors.brand.color100.value.toColor()
        else AppTheme.colors.surface.contrast.value.toColor()

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start
        ) {
            Box {
                Column(
                    modifier = Modifier
                        .widthIn(max = 280.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(bubbleColor)
                        .combinedClickable(
                            onClick = { openAttachment(message, activity) },
                            onLongClick = { if (!message.isDeleted) menuExpanded = true }
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // The sender's name is shown only for others' messages in a room known not to
                    // be direct. When chatRoom is null the comparison is false, so no name is
                    // shown.
                    if (!isOwn && viewModel.chatRoom?.isDirectChat == false) {
                        Text(
                            text = viewModel.senderName(message) ?: "",
                            color = AppTheme.colors.brand.color600.value.toColor(),
                            style = MaterialTheme.typography.caption
                        )
                    }
                    MessageBody(message, activity)
                    Row(
                        modifier = Modifier.align(Alignment.End),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A deleted message never shows the edited label, even if it was edited
                        // before deletion.
                        if (message.hasBeenEdited() && !message.isDeleted) {
                            Text(
                                text = stringResource(R.string.chat_edited) + " ",
                                color = AppTheme.colors.neutral.color600.value.toColor(),
                                style = MaterialTheme.typography.caption
                            )
                        }
                        // The time is shown in the local timezone; a message without createdAt
                        // shows an empty time.
                        Text(
                            text = message.createdAt?.let { TimeUtils.getHoursAndMinutesInLocalTimezone(it) } ?: "",
                            color = AppTheme.colors.neutral.color600.value.toColor(),
                            style = MaterialTheme.typography.caption
                        )
                        if (isOwn) {
                            Spacer(Modifier.width(4.dp))
                            StatusIcon(status)
                        }
                    }
                }
                // Copy needs a text message with non-null text. Edit also requires the message to
                // be our own, and delete is offered for any own message.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    val text = message.chatMessageData?.text
                    if (message.messageType == ChatMessage.MESSAGE_TYPE_TEXT && text != null) {
                        DropdownMenuItem(onClick = {
                            menuExpanded = false
                            clipboard.setText(AnnotatedString(text))
                            Toast.makeText(activity, R.string.mtrx_copied_to_clipboard, Toast.LENGTH_SHORT).show()
                        }) { Text(stringResource(R.string.chat_copy)) }
                        if (isOwn) {
                            DropdownMenuItem(onClick = {
                                menuExpanded = false
                                viewModel.editingMessage = message
                            }) { Text(stringResource(R.string.chat_edit)) }
                        }
                    }
                    if (isOwn) {
                        DropdownMenuItem(onClick = {
                            menuExpanded = false
                            deleteMessage(message, activity)
                        }) { Text(stringResource(R.string.delete)) }
                    }
                }
            }
        }
    }

    /**
     * NonSkippableComposable makes the body run on every recomposition of MessageItem. A message
     * changed in place is the same object with equal parameters, so skipping would leave its old
     * content on screen.
     */
    @Composable
    @NonSkippableComposable
    private fun MessageBody(message: ChatMessage, activity: ColigoMessagesActivity) {
        val textColor = AppTheme.colors.neutral.color900.value.toColor()
        val data = message.chatMessageData
        // A message with no data is drawn as a deleted placeholder, and nothing else is rendered.
        if (data == null) {
            Text(
                text = stringResource(R.string.chat_message_deleted),
                color = AppTheme.colors.neutral.color600.value.toColor(),
                fontStyle = FontStyle.Italic,
                style = MaterialTheme.typography.body2
            )
            return
        }
        when (message.messageType) {
            ChatMessage.MESSAGE_TYPE_TEXT ->
                Text(text = data.text ?: "", color = textColor, style = MaterialTheme.typography.body1)

            // A location is shown as raw coordinates, latitude first.
            ChatMessage.MESSAGE_TYPE_LOCATION ->
                Text(text = "${data.latitude}, ${data.longitude}", color = textColor, style = MaterialTheme.typography.body1)

            else -> {
                // The image preview appears only after download, using the local file from the
                // chat room manager. Before that, only the file row below is shown.
                if (message.messageType == ChatMessage.MESSAGE_TYPE_IMAGE && message.hasBeenDownloaded()) {
                    AsyncImage(
                        model = activity.grid.chatRoomManager.getFile(message),
                        contentDescription = data.filename,
                        modifier = Modifier.sizeIn(maxWidth = 240.dp, maxHeight = 240.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Fit
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Downloading, uploading and waiting for download all show a determinate ring.
                    // progress is divided by 100, so a value of 45 fills 0.45 of the ring.
                    val transferring = message.state == ChatMessage.State.DOWNLOADING ||
                        message.state == ChatMessage.State.UPLOADING ||
                        message.state == ChatMessage.State.WAITING_FOR_DOWNLOAD
                    if (transferring) {
                        CircularProgressIndicator(
                            progress = message.progress / 100f,
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.InsertDriveFile,
                            contentDescription = null,
                            tint = AppTheme.colors.brand.color600.value.toColor()
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            text = data.filename ?: message.messageType,
                            color = textColor,
                            style = MaterialTheme.typography.body2,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = Formatter.formatShortFileSize(activity, data.size),
                            color = AppTheme.colors.neutral.color600.value.toColor(),
                            style = MaterialTheme.typography.caption
                        )
                    }
                }
                // An attachment's caption, when present, is shown under the file row.
                if (!data.text.isNullOrEmpty()) {
                    Text(text = data.text, color = textColor, style = MaterialTheme.typography.body2)
                }
            }
        }
    }

    /**
     * 14dp status marker after the time of own messages. SEEN uses the brand color, ERROR the
     * error color, and RECEIVED draws nothing. The when covers every MessageStatus, so a new
     * status value must be added here.
     */
    @Composable
    private fun StatusIcon(status: MessageStatus) {
        val tint = AppTheme.colors.neutral.color600.value.toColor()
        when (status) {
            MessageStatus.SENDING -> Icon(Icons.Filled.Schedule, null, Modifier.size(14.dp), tint)
            MessageStatus.SENT -> Icon(Icons.Filled.Done, null, Modifier.size(14.dp), tint)
            MessageStatus.SEEN -> Icon(Icons.Filled.DoneAll, null, Modifier.size(14.dp), AppTheme.colors.brand.color600.value.toColor())
            MessageStatus.ERROR -> Icon(Icons.Filled.ErrorOutline, null, Modifier.size(14.dp), AppTheme.colors.system.colorError.main.value.toColor())
            MessageStatus.RECEIVED -> Unit
        }
    }

    /**
     * Bottom input bar. It has an editing banner when a message is being edited, the attachment
     * menu, a text field of up to five visible lines, and the send button.
     */
    @Composable
    private fun MessageInput(
        viewModel: ChatMessagesListViewModel,
        activity: ColigoMessagesActivity,
        isConnected: Boolean,
        onSendMessage: (String) -> Unit,
    ) {
        val editing = viewModel.editingMessage
        // Keyed on the edited message, so the text resets whenever editing starts or ends. Editing
        // "hi" fills the field with "hi", and cancelling or sending the edit clears it.
        var text by remember(editing) { mutableStateOf(editing?.chatMessageData?.text ?: "") }
        var attachExpanded by remember { mutableStateOf(false) }

        Column(Modifier.background(AppTheme.colors.surface.contrast.value.toColor())) {
            // The banner's close button only clears editingMessage; the re-keyed text state then
            // empties the field.
            if (editing != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.chat_editing),
                        modifier = Modifier.weight(1f),
                        color = AppTheme.colors.brand.color600.value.toColor(),
                        style = MaterialTheme.typography.caption
                    )
                    IconButton(onClick = { viewModel.editingMessage = null }) {
                        Icon(Icons.Filled.Close, stringResource(R.string.cancel))
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Attachments are hidden while editing and disabled while offline.
                if (editing == null) {
                    Box {
                        IconButton(onClick = { attachExpanded = true }, enabled = isConnected) {
                            Icon(Icons.Filled.AttachFile, null, tint = AppTheme.colors.brand.color600.value.toColor())
                        }
                        DropdownMenu(expanded = attachExpanded, onDismissRequest = { attachExpanded = false }) {
                            // Photo and video come from the in-app camera, the gallery item uses
                            // the system photo picker limited to images and videos, and the last
                            // item opens a file chooser.
                            DropdownMenuItem(onClick = {
                                attachExpanded = false
                                activity.openCameraCapture(CameraCaptureMode.PHOTO)
                            }) { Text(stringResource(R.string.chat_attach_photo)) }
                            DropdownMenuItem(onClick = {
                                attachExpanded = false
                                activity.openCameraCapture(CameraCaptureMode.VIDEO)
                            }) { Text(stringResource(R.string.chat_attach_video)) }
                            DropdownMenuItem(onClick = {
                                attachExpanded = false
                                activity.openPhotoPicker(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                            }) { Text(stringResource(R.string.chat_attach_gallery)) }
                            DropdownMenuItem(onClick = {
                                attachExpanded = false
                                activity.openFileChooser()
                            }) { Text(stringResource(R.string.chat_attach_file)) }
                        }
                    }
                }
                TextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.chat_type_message)) },
                    colors = TextFieldDefaults.textFieldColors(
                        backgroundColor = Color.Transparent,
                        textColor = AppTheme.colors.neutral.color900.value.toColor()
                    ),
                    maxLines = 5
                )
                // Sending needs a connection and some non-whitespace text. The text is trimmed
                // before sending, so "  hi \n" goes out as "hi".
                IconButton(
                    enabled = isConnected && text.isNotBlank(),
                    onClick = {
                        if (editing != null) {
                            // An edit goes straight to the chat room manager, not through
                            // onSendMessage. Clearing editingMessage afterwards returns the bar to
                            // compose mode.
                            activity.grid.chatRoomManager.sendEditedMessage(editing, text.trim())
                            viewModel.editingMessage = null
                        } else {
                            // A new message is handed to the caller; the field is cleared right
                            // after, whether or not sending succeeds.
                            onSendMessage(text.trim())
                        }
                        text = ""
                    }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = stringResource(R.string.send),
                        tint = AppTheme.colors.brand.color600.value.toColor()
                    )
                }
            }
        }
    }

    /**
     * Incoming messages are RECEIVED; an outgoing one takes its grid status, SENT when it has none.
     */
    private fun messageStatus(message: ChatMessage): MessageStatus {
        // Incoming messages return before their status is read, so they never show a status icon.
        if (message.direction == ChatMessage.Direction.INCOMING) return MessageStatus.RECEIVED
        return when (message.status) {
            ChatMessage.Status.SENDING -> MessageStatus.SENDING
            ChatMessage.Status.SEEN -> MessageStatus.SEEN
            ChatMessage.Status.ERROR -> MessageStatus.ERROR
            else -> MessageStatus.SENT
        }
    }

    /**
     * A downloaded attachment opens in a viewer; one not yet downloaded is downloaded first.
     */
    private fun openAttachment(message: ChatMessage, activity: ColigoMessagesActivity) {
        // Deleted messages and non-multimedia messages ignore taps.
        if (message.isDeleted || !message.isMultimediaMessage) return
        if (!message.hasBeenDownloaded()) {
            // A download starts only from an idle state (DEFAULT or null), after a storage
            // permission check. Taps during an ongoing or queued transfer do nothing, so no second
            // download is started.
            if (message.state == ChatMessage.State.DEFAULT || message.state == null) {
                activity.checkStoragePermissionToDownloadMessage(message)
            }
            return
        }
        // Images and videos open in their own viewers, and every other multimedia type opens in
        // the generic file viewer.
        when (message.messageType) {
            ChatMessage.MESSAGE_TYPE_IMAGE -> activity.openImageViewerWithPermissionCheck(message)
            ChatMessage.MESSAGE_TYPE_VIDEO -> activity.openVideoViewerWithPermissionCheck(message)
            else -> activity.openFileViewerWithPermissionCheck(message)
        }
    }

    /**
     * Asks the chat room manager to delete the message. Both callback paths hop to the UI thread
     * before touching the activity.
     */
    private fun deleteMessage(message: ChatMessage, activity: ColigoMessagesActivity) {
        activity.grid.chatRoomManager.deleteChatMessage(message, object : ChatDeleteMessageCallback {
            override fun onSuccess(chatMessage: ChatMessage?) {
                // The activity removes the message only when the callback returns a non-null
                // message.
                chatMessage?.let { activity.runOnUiThread { activity.chatMessageRemoved(it) } }
            }

            override fun onError(chatMessage: ChatMessage?, error: GridError?) {
                activity.runOnUiThread {
                    // The grid error's message is shown, with "Error" as the text when the error
                    // or its message is null.
                    Toast.makeText(activity, error?.errorMessage ?: "Error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
