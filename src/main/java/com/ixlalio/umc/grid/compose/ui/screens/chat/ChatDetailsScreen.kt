/*
 * Draws two chat detail screens that both fetch ChatDetailsViewModel with viewModel(), so they
 * share an instance only under the same ViewModelStoreOwner. The details screen shows the name,
 * editable for a group admin, the favourite switch and role-based actions. It passes every action
 * back through the caller's lambdas, except the favourite toggle, which goes to the view model.
 * The members screen lists the given admin first, then the members, and shows remove and add
 * controls only when the user may manage members. NetworkViewModel's status disables rename and
 * favourite while offline.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatDetailsViewModel
import network.NetworkViewModel

/**
 * Chat details: the name (a group's admin renames it), the favourite switch, the members and, by
 * the user's role, adding members, leaving or deleting the chat.
 */
@Composable
fun FragmentChatDetailsContent(
    networkViewModel: NetworkViewModel,
    onAddNewMember: () -> Unit,
    onManageMembers: () -> Unit,
    onLeaveRoom: () -> Unit,
    onDeleteRoom: () -> Unit,
    onNavigateBack: () -> Unit,
    onRoomNameUpdate: (String) -> Unit,
) {
    val viewModel: ChatDetailsViewModel = viewModel()
    val isConnected by networkViewModel.networkStatus.collectAsStateWithLifecycle()
    // isAdmin and isDirect decide every role-based part below: renaming, adding members, leaving
    // and deleting.
    val isAdmin = viewModel.isMangeMembersEnabled()
    val isDirect = viewModel.isDirectChat()
    // The draft is reset to the view model's name whenever chatRoomName changes, e.g. after a
    // saved rename, discarding any unsaved typing.
    var name by remember(viewModel.chatRoomName) { mutableStateOf(viewModel.chatRoomName) }

    Scaffold(
        backgroundColor = AppTheme.colors.surface.base.value.toColor(),
        topBar = { DetailsTopBar(stringResource(R.string.chat_details_title), onNavigateBack) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Only a group admin gets the editable field; direct chats and plain group members see
            // the name as text.
            if (!isDirect && isAdmin) {
                TextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    label = { Text(stringResource(R.string.chat_room_name)) },
                    singleLine = true,
                    trailingIcon = {
                        if (name.isNotBlank() && name != viewModel.chatRoomName) {
                            // The check shows only for a non-blank draft that differs from the
                            // current name and is disabled offline; the draft is trimmed before it
                            // is sent, e.g. "  Team  " is saved as "Team".
                            IconButton(onClick = { onRoomNameUpdate(name.trim()) }, enabled = isConnected) {
                                Icon(Icons.Filled.Check, null, tint = AppTheme.colors.brand.color600.value.toColor())
                            }
                        }
                    },
                    colors = TextFieldDefaults.textFieldColors(
                        backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                        textColor = AppTheme.colors.neutral.color900.value.toColor()
                    )
                )
            } else {
                Text(
                    text = viewModel.chatRoomName,
                    modifier = Modifier.padding(16.dp),
                    color = AppTheme.colors.neutral.color900.value.toColor(),
                    style = MaterialTheme.typography.h6
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.chat_favourite),
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color900.value.toColor()
                )
                // The switch shows isFavourite but ignores the value it is handed, toggling in the
                // view model instead; it is disabled offline.
                Switch(
                    checked = viewModel.isFavourite,
                    enabled = isConnected,
                    onCheckedChange = { viewModel.toggleFavourite() }
                )
            }
            Divider()
            // Groups get the member count, which opens member management, add members for admins
            // only, and leave for everyone.
            if (!isDirect) {
                DetailsAction(stringResource(R.string.chat_members_count, viewModel.membersCount), onManageMembers)
                if (isAdmin) DetailsAction(stringResource(R.string.im_group_add_members), onAddNewMember)
                DetailsAction(stringResource(R.string.mtrx_leave_room_title), onLeaveRoom, AppTheme.colors.system.colorError.main.value.toColor())
            }
            // Delete is offered for direct chats and for admins, so a group admin sees both leave
            // and delete, a plain member only leave, and a direct chat only delete.
            if (isDirect || isAdmin) {
                DetailsAction(stringResource(R.string.mtrx_delete_room_title), onDeleteRoom, AppTheme.colors.system.colorError.main.value.toColor())
            }
        }
    }
}

/**
 * The members of a group chat under its admin. The admin removes members with the cross and adds
 * new ones; the others only see the list.
 */
@Composable
fun FragmentManageMembersContent(
    onKickMember: (RosterUser) -> Unit,
    navController: NavController,
    onAddMember: () -> Unit,
    adminUser: RosterUser,
) {
    val viewModel: ChatDetailsViewModel = viewModel()
    val canManage = viewModel.isMangeMembersEnabled()
    // A snapshot list taken each composition, so the count and the indexed lookups below agree.
    val members = viewModel.members.toList()

    // This screen sets its own AppTheme with a brand found by build name instead of inheriting the
    // caller's theme.
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = { DetailsTopBar(stringResource(R.string.chat_members), { navController.navigateUp() }) }
        ) { padding ->
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // The admin row comes first, labelled as admin and never removable; it is passed
                // in rather than taken from members.
                item { MemberRow(adminUser, stringResource(R.string.chat_admin), null) }
                items(count = members.size) { index ->
                    val user = members[index]
                    // A member counts as the logged-in user when the ID fields match, and that row
                    // gets the "you" label.
                    val isMe = user.getFieldValue(RosterUser.ID) == viewModel.loggedInUser?.getFieldValue(RosterUser.ID)
                    // canManage alone decides the remove cross, so every member row gets one, the
                    // user's own included, or none do.
                    MemberRow(
                        user,
                        if (isMe) stringResource(R.string.chat_you) else null,
                        if (canManage) ({ onKickMember(user) }) else null
                    )
                }
                if (canManage) {
                    item { DetailsAction(stringResource(R.string.im_group_add_members), onAddMember) }
                }
            }
        }
    }
}

/**
 * Shared top bar whose back arrow runs onBack.
 */
@Composable
private fun DetailsTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        backgroundColor = AppTheme.colors.surface.base.value.toColor(),
        title = { Text(title, color = AppTheme.colors.neutral.color900.value.toColor()) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    stringResource(R.string.content_description_back),
                    tint = AppTheme.colors.neutral.color900.value.toColor()
                )
            }
        }
    )
}

/**
 * A full-width clickable text row in brand colour by default; leave and delete pass the error
 * colour.
 */
@Composable
private fun DetailsAction(text: String, onClick: () -> Unit, color: Color = AppTheme.colors.brand.color600.value.toColor()) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        color = color,
        style = MaterialTheme.typography.body1
    )
}

/**
 * Avatar, the display name on one line (empty when missing), an optional label under it, and a
 * remove cross only when onRemove is given.
 */
@Composable
private fun MemberRow(user: RosterUser, label: String?, onRemove: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, bottom = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(user)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = user.getFieldValue(RosterUser.DISPLAY_NAME) ?: "",
                color = AppTheme.colors.neutral.color900.value.toColor(),
                style = MaterialTheme.typography.body1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (label != null) {
                Text(label, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.caption)
            }
        }
        if (onRemove != null) {
            IconButton(onClick = onRemove) {
                Icon(Icons.Filled.Close, stringResource(R.string.im_room_remove_member))
            }
        }
    }
}
