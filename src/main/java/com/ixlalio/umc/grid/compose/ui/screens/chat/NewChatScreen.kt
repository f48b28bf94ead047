/*
 * Renders the member picker and its parts. FragmentNewChatContent reads the query, the chosen
 * users and the filtered users from the ChatAddMembersViewModel it is given, and sends search text
 * back through queryUsers. It hands each chip cell to ChipGroupFirstItem and each list cell to
 * ItemListItem. RosterItem and CustomChip fetch their view model with viewModel(), so they act on
 * the screen's instance only when both resolve from the same ViewModelStoreOwner. Every selection
 * change goes through checkUser, and UserAvatar is also used by the setup screen's member list.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.staggeredgrid.LazyHorizontalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Checkbox
import androidx.compose.material.Chip
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.SubcomposeAsyncImage
import com.galvevik.vera.R
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatAddMembersViewModel
import network.NetworkViewModel

/**
 * Picks colleagues for a new chat, or for adding to a chat: a search field, the chosen colleagues
 * as chips and the colleagues to choose from. Members already in the chat are shown checked and
 * can't be chosen.
 */
@Composable
fun FragmentNewChatContent(
    viewModel: ChatAddMembersViewModel,
    networkViewModel: NetworkViewModel,
    @StringRes title: Int = R.string.chat_new,
    onBackClick: () -> Unit,
    onNextClick: () -> Unit,
) {
    // The Next action is enabled only while this is true and at least one user is chosen.
    // Collecting with the lifecycle updates the value only while the screen is at least started.
    val isConnected by networkViewModel.networkStatus.collectAsStateWithLifecycle()
    // Both lists are copied on each recomposition, so the chip row and the list index into fixed
    // snapshots whose sizes match the counts given to the lazy items.
    val selected = viewModel.selectedUsers.toList()
    val users = viewModel.filteredUsers.toList()

    // Every colour below comes from AppTheme.colors of the brand looked up here by build name, and
    // toColor turns each stored value into a Compose Color.
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                TopAppBar(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                    title = { Text(stringResource(title), color = AppTheme.colors.neutral.color900.value.toColor()) },
                    navigationIcon = {
                        IconButton(onClick = onBackClick) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                stringResource(R.string.content_description_back),
                                tint = AppTheme.colors.neutral.color900.value.toColor()
                            )
                        }
                    },
                    actions = {
                        TextButton(onClick = onNextClick, enabled = isConnected && selected.isNotEmpty()) {
                            Text(stringResource(R.string.next), color = AppTheme.colors.brand.color600.value.toColor())
                        }
                    }
                )
            }
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                // The field keeps no text of its own. It shows viewModel.query and passes every
                // edit to queryUsers, so the text and the filtered list both come from the view
                // model.
                TextField(
                    value = viewModel.query,
                    onValueChange = { viewModel.queryUsers(it) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    placeholder = { Text(stringResource(R.string.search)) },
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                        textColor = AppTheme.colors.neutral.color900.value.toColor()
                    )
                )
                // With nothing chosen the chip row is left out, and the list moves up. Otherwise
                // StaggeredGridCells.Fixed(1) makes it a single row, 56 dp high, that scrolls
                // sideways.
                if (selected.isNotEmpty()) {
                    LazyHorizontalStaggeredGrid(
                        rows = StaggeredGridCells.Fixed(1),
                        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp)
                    ) {
                        // Each cell runs the composable that ChipGroupFirstItem builds from the
                        // snapshot, passing this grid scope and the index. The count comes from
                        // the same snapshot, so the index stays in range.
                        items(count = selected.size) { index -> ChipGroupFirstItem(selected)(this, index) }
                    }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Each row runs the composable that ItemListItem builds from the users
                    // snapshot. With no matching users, the list is empty.
                    items(count = users.size) { index -> ItemListItem(users)(this, index) }
                }
            }
        }
    }
}

/**
 * A colleague with a check box. The view model is the fragment's, the one its screen uses.
 */
@Composable
internal fun RosterItem(user: RosterUser) {
    val viewModel: ChatAddMembersViewModel = viewModel()
    // A user who is already a member counts as checked whatever the selection holds. Both the row
    // click and the checkbox are disabled for such a user, so this row never calls checkUser for a
    // member.
    val isMember = viewModel.isUserMember(user)
    val checked = isMember || viewModel.isUserChecked(user)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isMember) { viewModel.checkUser(user) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(user)
        Spacer(Modifier.width(12.dp))
        // A missing display name gives an empty label. weight(1f) gives the name the room between
        // the avatar and the checkbox, and the name is cut after one line with an ellipsis.
        Text(
            text = user.getFieldValue(RosterUser.DISPLAY_NAME) ?: "",
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            style = MaterialTheme.typography.body1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The checkbox and the row both call checkUser, so a tap on either changes the selection
        // once. The checkbox's new value is ignored, and the view model decides the outcome.
        Checkbox(checked = checked, enabled = !isMember, onCheckedChange = { viewModel.checkUser(user) })
    }
}

/**
 * A chosen colleague; the cross takes the choice back.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun CustomChip(user: RosterUser) {
    val viewModel: ChatAddMembersViewModel = viewModel()
    // The whole chip is the click target, not only the close icon, and it calls checkUser just as
    // the list row does.
    Chip(onClick = { viewModel.checkUser(user) }, modifier = Modifier.padding(4.dp)) {
        Text(
            text = user.getFieldValue(RosterUser.DISPLAY_NAME) ?: "",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Icon(Icons.Filled.Close, null, Modifier.size(16.dp))
    }
}

/**
 * Loads the image from the URL that resolveAvatarUrl builds from the user's AVATAR field, cropped
 * to a 40 dp circle. While loading, or on failure, it shows the loading and error placeholders
 * held in ComposableSingletonsSetupChatScreenKt.
 */
@Composable
internal fun UserAvatar(user: RosterUser) {
    SubcomposeAsyncImage(
        model = resolveAvatarUrl(user.getFieldValue(RosterUser.AVATAR)),
        contentDescription = null,
        modifier = Modifier.size(40.dp).clip(CircleShape),
        contentScale = ContentScale.Crop,
        loading = ComposableSingletonsSetupChatScreenKt.avatarLoadingPlaceholder,
        error = ComposableSingletonsSetupChatScreenKt.avatarErrorPlaceholder,
    )
}
