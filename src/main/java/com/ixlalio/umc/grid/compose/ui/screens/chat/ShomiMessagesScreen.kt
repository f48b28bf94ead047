/*
 * Draws the assistant conversation from a ShomiChatUiState passed in, so the screen itself holds
 * only the draft text and the scroll state. Messages go out through sendUserMessage, both from the
 * input bar and from the quick-reply buttons. ShomiChatItem draws each row, given the view model,
 * the activity and the summary callback. Sending depends on isButtonEnabled, the network status
 * and whether the assistant is thinking. A LaunchedEffect calls scrollToLatestChatItem whenever
 * the item count or the thinking state changes, and TextMessage draws a single bubble with its
 * long-press menu.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevik.vera.R
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.grid.compose.viewmodel.chat.MessageStatus
import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatListItem
import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatUiState
import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiChatViewModel
import com.ixlalio.umc.grid.compose.viewmodel.chat.ShomiMessageUIData
import com.ixlalio.umc.utils.NavigateTo
import network.NetworkViewModel

/**
 * The Shomi assistant chat: history and the user's messages by day, Shomi's quick replies under
 * its last message, a thinking indicator and the input field. A summary opens for editing.
 */
@Composable
fun ShomiMessagesScreenContent(
    navigateToSummaryFragment: (String) -> Unit,
    uiState: ShomiChatUiState,
    networkViewModel: NetworkViewModel,
    callBannerViewModel: CallBannerViewModel,
    shomiChatViewModel: ShomiChatViewModel,
    sendUserMessage: (String) -> Unit,
    isButtonEnabled: Boolean,
    showTopBar: Boolean,
) {
    val context = LocalContext.current
    // The cast requires the screen to be hosted in an AppCompatGridActivity; any other context
    // throws ClassCastException. The activity is finished by the back button and passed to every
    // chat item.
    val activity = context as AppCompatGridActivity
    val isConnected by networkViewModel.networkStatus.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val items = uiState.items
    // The draft lives only in this composition, not in the view model, and is cleared right after
    // each send.
    var text by remember { mutableStateOf("") }

    // Keyed on the item count and isThinking, the effect restarts and calls scrollToLatestChatItem
    // when an item is added or removed, or when the thinking row appears or goes. Changes that
    // keep the same count and thinking state do not restart it.
    LaunchedEffect(items.size, uiState.isThinking) {
        scrollToLatestChatItem(uiState, listState)
    }

    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            modifier = Modifier.fillMaxSize().imePadding(),
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                Column {
                    // The call banner sits above the optional app bar in the same Column, so it
                    // shows even when showTopBar is false. A tap on it opens the in-call activity.
                    if (callBannerViewModel.isCallOngoing) {
                        OngoingCallBannerScreen(
                            onClick = { NavigateTo.inCallActivity(context) },
                            ongoingCallViewModel = callBannerViewModel
                        )
                    }
                    if (showTopBar) {
                        TopAppBar(
                            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                            title = { Text(stringResource(R.string.shomi), color = AppTheme.colors.neutral.color900.value.toColor()) },
                            navigationIcon = {
                                IconButton(onClick = { activity.finish() }) {
                                    // Back finishes the whole activity rather than popping a back
                                    // stack.
                                    Icon(
                                        Icons.AutoMirrored.Filled.ArrowBack,
                                        stringResource(R.string.content_description_back),
                                        tint = AppTheme.colors.neutral.color900.value.toColor()
                                    )
                                }
                            }
                        )
                    }
                }
            },
            bottomBar = {
                Row(
                    modifier = Modifier.background(AppTheme.colors.surface.contrast.value.toColor()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only isButtonEnabled disables the field; the network and thinking states do
                    // not. Text can therefore be typed while a reply is pending, and with maxLines
                    // 5 the field grows up to five lines.
                    TextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.weight(1f),
                        enabled = isButtonEnabled,
                        placeholder = { Text(stringResource(R.string.chat_type_message)) },
                        colors = TextFieldDefaults.textFieldColors(
                            backgroundColor = Color.Transparent,
                            textColor = AppTheme.colors.neutral.color900.value.toColor()
                        ),
                        maxLines = 5
                    )
                    // Send needs all four conditions: isButtonEnabled, a connection, non-blank
                    // text and no pending reply. The text is trimmed before sending, so "  hi "
                    // goes out as "hi". Blank text never reaches sendUserMessage, because the
                    // button is disabled for it.
                    IconButton(
                        enabled = isButtonEnabled && isConnected && text.isNotBlank() && !uiState.isThinking,
                        onClick = {
                            sendUserMessage(text.trim())
                            text = ""
                        }
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            stringResource(R.string.send),
                            tint = AppTheme.getShomiMainColor()
                        )
                    }
                }
            }
        ) { padding ->
            if (uiState.isLoading) {
                // While loading, a centred spinner replaces the whole list, including the quick
                // replies and the thinking row.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AppTheme.getShomiMainColor())
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(padding),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Rows are keyed by stableKey so each row keeps its state when items shift.
                    // LazyColumn needs unique keys, so no stableKey may repeat or equal the
                    // literal keys "quick_replies" and "thinking" used below.
                    items(count = items.size, key = { items[it].stableKey }) { index ->
                        ShomiChatItem(
                            index = index,
                            items = items,
                            shomiChatViewModel = shomiChatViewModel,
                            onSendClick = sendUserMessage,
                            activityContext = activity,
                            onEdit = navigateToSummaryFragment,
                        )
                    }
                    if (items.isNotEmpty()) {
                        // This slot is emitted after the last item whenever there is any item at
                        // all, even when it holds no replies.
                        item(key = "quick_replies") {
                            val last = (items.last() as? ShomiChatListItem.MessageItem)?.shomiMessageUI
                            // Replies show only when the last item is a MessageItem with status
                            // RECEIVED. A user message, a failed message, another item type or
                            // null quickReplies all give an empty row.
                            val replies = if (last?.messageStatus == MessageStatus.RECEIVED) last.quickReplies.orEmpty() else emptyList()
                            LazyRow(
                                modifier = Modifier.padding(horizontal = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Each button sends its reply text unchanged through the same
                                // sendUserMessage as the input bar, leaving the draft untouched.
                                // It is enabled under the same conditions as Send, except that
                                // there is no text check.
                                items(count = replies.size) { i ->
                                    OutlinedButton(
                                        onClick = { sendUserMessage(replies[i]) },
                                        enabled = isButtonEnabled && isConnected && !uiState.isThinking
                                    ) {
                                        Text(replies[i], color = AppTheme.getShomiMainColor())
                                    }
                                }
                            }
                        }
                    }
                    if (uiState.isThinking) {
                        // The thinking spinner is the last item, below the quick replies. Its
                        // appearance does not change items.size, which is why isThinking is also a
                        // key of the scroll effect.
                        item(key = "thinking") {
                            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = AppTheme.getShomiMainColor(),
                                    strokeWidth = 2.dp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One message bubble, the user's on the right. A long press offers copy and share, editing for a
 * summary, and retry or delete for a message that failed to send.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TextMessage(
    message: ShomiMessageUIData,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
) {
    // Every status other than RECEIVED, including ERROR, counts as the user's own message. Such
    // messages are aligned right on the brand background.
    val isUser = message.messageStatus != MessageStatus.RECEIVED
    // Each bubble has its own menu state, and every menu action closes the menu before running its
    // callback.
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A failed message gets an error icon to the left of its bubble, inside the same
        // right-aligned row.
        if (message.messageStatus == MessageStatus.ERROR) {
            Icon(Icons.Filled.ErrorOutline, null, tint = AppTheme.colors.system.colorError.main.value.toColor())
        }
        Box {
            // The bubble is at most 300 dp wide. combinedClickable has an empty onClick and is
            // there only for the long press that opens the menu.
            Text(
                text = message.message,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .background(
                        if (isUser) AppTheme.colors.brand.color100.value.toColor()
                        else AppTheme.colors.surface.contrast.value.toColor(),
                        RoundedCornerShape(12.dp)
                    )
                    .combinedClickable(onClick = {}, onLongClick = { menuExpanded = true })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = AppTheme.colors.neutral.color900.value.toColor(),
                style = MaterialTheme.typography.body1
            )
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                DropdownMenuItem(onClick = { menuExpanded = false; onCopy() }) { Text(stringResource(R.string.chat_copy)) }
                DropdownMenuItem(onClick = { menuExpanded = false; onShare() }) { Text(stringResource(R.string.chat_share)) }
                // Edit appears only for summaries, and Retry and Delete appear only for failed
                // messages. Copy and Share are offered for every message.
                if (message.isSummary) {
                    DropdownMenuItem(onClick = { menuExpanded = false; onEdit() }) { Text(stringResource(R.string.chat_edit)) }
                }
                if (message.messageStatus == MessageStatus.ERROR) {
                    DropdownMenuItem(onClick = { menuExpanded = false; onRetry() }) { Text(stringResource(R.string.chat_retry)) }
                    DropdownMenuItem(onClick = { menuExpanded = false; onDelete() }) { Text(stringResource(R.string.delete)) }
                }
            }
        }
    }
}
