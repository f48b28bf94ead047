/*
 * Builds the chats tab from ChatListViewModel: a header with title, filter button, search field
 * and offline banner, then either an empty state or a lazy list of rooms and date rows. Typing
 * calls queryChats and the filter popup writes back through setFilters; the view model's items,
 * query and filters then decide what is shown. Each room row opens ColigoMessagesActivity with its
 * chat id, and a right-to-left swipe hands the room to dismissChatItem. A row shows the avatar,
 * name, a preview of the last message, its time and an unread badge.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import android.content.Intent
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.FloatingActionButton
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import com.galvevik.vera.R
import com.galvevik.vera.grid.activity.GridChatActivity
import com.galvevik.vera.grid.chat.ChatMessage
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.TimeUtils
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatDateUIItem
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatListViewModel
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatRoomUIItem
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatUIItem
import network.NetworkViewModel

/**
 * The chats tab: search, the personal/groups filter, the chats with their unread counts, and the
 * button that starts a new chat. A chat opens on tap; swiping it away deletes or leaves it.
 */
@Composable
fun FragmentChatContent(
    viewModel: ChatListViewModel,
    networkViewModel: NetworkViewModel,
    onNewChatClick: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // with the latest value.
    val isConnected by networkViewModel.networkStatus.collectAsStateWithLifecycle()
    // items is copied into a plain list each composition so the count, keys and content below all
    // index the same snapshot.
    val items: List<ChatUIItem> = viewModel.items.toList()
    var filterExpanded by remember { mutableStateOf(false) }
    // Pixel height of the whole header column, set by onSizeChanged and given to the filter popup
    // as anchorHeightPx; it is 0 until the first layout.
    var topBarHeight by remember { mutableIntStateOf(0) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        backgroundColor = AppTheme.colors.surface.base.value.toColor(),
        topBar = {
            Column(Modifier.onSizeChanged { topBarHeight = it.height }) {
                TopAppBar(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                    title = {
                        Text(
                            text = stringResource(R.string.chat_title),
                            color = AppTheme.colors.neutral.color900.value.toColor()
                        )
                    },
                    actions = {
                        IconButton(onClick = { filterExpanded = true }) {
                            Icon(
                                imageVector = Icons.Filled.FilterList,
                                contentDescription = null,
                                tint = AppTheme.colors.brand.color600.value.toColor()
                            )
                        }
                    }
                )
                // The search text lives in the view model; each keystroke goes through queryChats,
                // and the field shows viewModel.query as it comes back.
                TextField(
                    value = viewModel.query,
                    onValueChange = { viewModel.queryChats(it) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    placeholder = { Text(stringResource(R.string.search)) },
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                        textColor = AppTheme.colors.neutral.color900.value.toColor()
                    )
                )
                // The banner sits inside the measured column, so it adds to topBarHeight while
                // shown.
                if (!isConnected) {
                    Text(
                        text = stringResource(R.string.banner_no_connection),
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        color = AppTheme.colors.system.colorError.main.value.toColor(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.caption
                    )
                }
            }
            ChatTypeFilterPopup(
                expanded = filterExpanded,
                state = viewModel.filters,
                anchorHeightPx = topBarHeight,
                onStateChange = { viewModel.setFilters(it) },
                onDismissRequest = { filterExpanded = false }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNewChatClick,
                backgroundColor = AppTheme.colors.brand.color600.value.toColor()
            ) {
                Icon(Icons.Filled.Add, stringResource(R.string.chat_new), tint = Color.White)
            }
        }
    ) { padding ->
        if (items.isEmpty()) {
            // An empty list shows the empty state, whose text depends on whether a search or
            // filter is active.
            ChatListEmptyState(viewModel, Modifier.padding(padding))
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Rooms and dates get different key prefixes, so "room_42" and "date_42" never
                // collide; any item that is not a ChatRoomUIItem must be a ChatDateUIItem or the
                // cast throws, and each item's type serves as its content type.
                items(
                    count = items.size,
                    key = ChatListKeyAt({ item ->
                        when (item) {
                            is ChatRoomUIItem -> "room_${item.chatRoom.chatId}"
                            else -> "date_${(item as ChatDateUIItem).date}"
                        }
                    }, items),
                    contentType = ChatListContentTypeAt({ (it as ChatUIItem).type }, items)
                ) { index ->
                    with(ChatListItemContent(items, viewModel)) { Content(index) }
                }
            }
        }
    }
}

@Composable
private fun ChatListEmptyState(viewModel: ChatListViewModel, modifier: Modifier) {
    // Filtered means a non-empty query or either the personal or the groups filter set; e.g. an
    // empty query with groups on gives the no-result text and a clear-filters button.
    val filtered = viewModel.query.isNotEmpty() || viewModel.filters.personal || viewModel.filters.groups
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(if (filtered) R.string.empty_state_no_search_result else R.string.chat_list_empty),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.body1
        )
        if (filtered) {
            Spacer(Modifier.size(16.dp))
            OutlinedButton(onClick = { viewModel.clearFilters() }) {
                Text(stringResource(R.string.clear_filters), color = AppTheme.colors.brand.color600.value.toColor())
            }
        }
    }
}

/**
 * One chat: avatar, name, last message, its time and the unread count. Tapping opens the chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatItem(viewModel: ChatListViewModel, chatRoom: ChatRoom) {
    val context = LocalContext.current
    // Only end-to-start dismissal is enabled, so the state can settle only on EndToStart or stay
    // Settled.
    val dismissState = rememberSwipeToDismissBoxState()
    // The effect reruns each time the settled value changes and acts only once the row has been
    // swiped fully to EndToStart; dismissChatItem gets the state together with the room, view
    // model and context.
    LaunchedEffect(dismissState.currentValue) {
        if (dismissState.currentValue == SwipeToDismissBoxValue.EndToStart) {
            dismissChatItem(chatRoom, viewModel, context, dismissState)
        }
    }
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().background(AppTheme.colors.system.colorError.main.value.toColor()).padding(16.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The swipe label follows the same split as the details screen: delete for direct
                // chats and for admins, leave for other group members.
                Text(
                    text = stringResource(
                        if (chatRoom.isDirectChat || chatRoom.role == ChatRoom.CHAT_ROLE_TYPE_ADMIN) R.string.delete
                        else R.string.mtrx_rooms_option_leave
                    ),
                    color = Color.White
                )
            }
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.surface.base.value.toColor())
                .clickable {
                    // Tapping starts ColigoMessagesActivity with the room's chatId under
                    // GridChatActivity.CHAT_ID, from the context that hosts the list.
                    val intent = Intent(context, ColigoMessagesActivity::class.java)
                    intent.putExtra(GridChatActivity.CHAT_ID, chatRoom.chatId)
                    context.startActivity(intent)
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar URL is resolved from avatarLink and loaded by Coil, cropped to a 44 dp
            // circle, with shared loading and error placeholders.
            SubcomposeAsyncImage(
                model = resolveAvatarUrl(chatRoom.avatarLink),
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
                loading = MessagesScreenLambdas.avatarLoadingPlaceholder,
                error = MessagesScreenLambdas.avatarErrorPlaceholder,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A null resolved name shows as an empty line; longer names are cut with an
                // ellipsis.
                Text(
                    text = chatRoom.resolvedChatName ?: "",
                    color = AppTheme.colors.neutral.color900.value.toColor(),
                    style = MaterialTheme.typography.subtitle1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = lastMessagePreview(chatRoom),
                    color = AppTheme.colors.neutral.color600.value.toColor(),
                    style = MaterialTheme.typography.body2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // No lastMessageCreatedAt gives empty text; otherwise TimeUtils.getTimeOrDate
                // formats it.
                Text(
                    text = chatRoom.lastMessageCreatedAt?.let { TimeUtils.getTimeOrDate(it) } ?: "",
                    color = AppTheme.colors.neutral.color600.value.toColor(),
                    style = MaterialTheme.typography.caption
                )
                // The badge appears only for a positive count and caps its text, e.g. 7 shows "7"
                // and 150 shows "99+".
                val unread = chatRoom.unreadMessageCount
                if (unread > 0) {
                    Box(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(AppTheme.colors.brand.color600.value.toColor()),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (unread > 99) "99+" else unread.toString(),
                            color = Color.White,
                            style = MaterialTheme.typography.caption
                        )
                    }
                }
            }
        }
    }
}

/**
 * Picks the preview line; the first matching case wins.
 */
@Composable
private fun lastMessagePreview(chatRoom: ChatRoom): String = when {
    // A deleted last message shows the deleted text even if lastMessageText still holds content; a
    // null type counts as text, a null text gives an empty preview, and any other type shows the
    // attachment label.
    chatRoom.isLastMessageDeleted -> stringResource(R.string.chat_message_deleted)
    chatRoom.lastMessageType == null || chatRoom.lastMessageType == ChatMessage.MESSAGE_TYPE_TEXT ->
        chatRoom.lastMessageText ?: ""
    else -> stringResource(R.string.chat_attachment)
}
