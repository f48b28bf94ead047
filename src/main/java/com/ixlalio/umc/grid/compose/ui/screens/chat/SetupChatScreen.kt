/*
 * Builds the group setup screen from parts that each fetch SetupChatViewModel with viewModel().
 * The top bar, the room name field, the member count and the member list therefore share one
 * instance whenever they run under the same ViewModelStoreOwner. The title, back arrow and body
 * come from composables held in ComposableSingletonsSetupChatScreenKt. The Start action and
 * removal both work on the members collection, and the room name is written directly into
 * roomName.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvevik.vera.R
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.SetupChatViewModel

/**
 * Group chat setup: the room name and the chosen members, any of whom can still be removed. The
 * parts read the SetupChatViewModel of the hosting fragment.
 */
@Composable
fun FragmentSetupChatContent(
    onBackClick: () -> Unit,
    onCreateClick: () -> Unit,
) {
    // This is read only for the Start button. Start is enabled only while members holds at least
    // one entry, so removing the last member in MembersList disables it.
    val viewModel: SetupChatViewModel = viewModel()
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                TopAppBar(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                    title = ComposableSingletonsSetupChatScreenKt.titleText,
                    navigationIcon = {
                        IconButton(onClick = onBackClick, content = ComposableSingletonsSetupChatScreenKt.backArrowIcon)
                    },
                    actions = {
                        TextButton(onClick = onCreateClick, enabled = viewModel.members.isNotEmpty()) {
                            Text(stringResource(R.string.start), color = AppTheme.colors.brand.color600.value.toColor())
                        }
                    }
                )
            },
            content = ComposableSingletonsSetupChatScreenKt.scaffoldContent
        )
    }
}

@Composable
internal fun RoomSetupLayout() {
    val viewModel: SetupChatViewModel = viewModel()
    // The field has no local state. It shows roomName.value and writes every edit back into it, so
    // the view model's room name is always the text on screen.
    TextField(
        value = viewModel.roomName.value,
        onValueChange = { viewModel.roomName.value = it },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        label = { Text(stringResource(R.string.chat_room_name)) },
        singleLine = true,
        colors = TextFieldDefaults.textFieldColors(
            backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
            textColor = AppTheme.colors.neutral.color900.value.toColor()
        )
    )
}

@Composable
internal fun SelectedItemsLabel() {
    val viewModel: SetupChatViewModel = viewModel()
    // The count is members.size, covering every entry, while MembersList shows only RosterUser
    // entries. For example, with three members of which two are RosterUser, the label counts 3 and
    // the list shows 2 rows.
    Text(
        text = stringResource(R.string.chat_members_count, viewModel.members.size),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = AppTheme.colors.neutral.color600.value.toColor(),
        style = MaterialTheme.typography.caption
    )
}

@Composable
internal fun MembersList() {
    val viewModel: SetupChatViewModel = viewModel()
    // filterIsInstance keeps only RosterUser entries, because each row needs RosterUser fields for
    // the avatar and name. The filtered copy is rebuilt on each recomposition.
    val members = viewModel.members.filterIsInstance<RosterUser>()
    LazyColumn {
        items(count = members.size) { index ->
            val user = members[index]
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatar(user)
                Spacer(Modifier.width(12.dp))
                Text(
                    text = user.getFieldValue(RosterUser.DISPLAY_NAME) ?: "",
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color900.value.toColor(),
                    style = MaterialTheme.typography.body1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Removal passes the same user object taken from members to removeMember. The list
                // and the count show the change on the next recomposition.
                IconButton(onClick = { viewModel.removeMember(user) }) {
                    Icon(Icons.Filled.Close, stringResource(R.string.delete))
                }
            }
        }
    }
}
