/*
 * Shows a dismissible popup of two checkboxes that filter chats into personal and group sources.
 * The popup holds no state of its own: each checkbox shows a flag from the passed state and
 * reports a change as a copy of that state with one flag changed, sent to onStateChange. The
 * caller must store that copy and pass it back, and must also control expanded.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.fragments.FilterPopupCheckboxRow
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

@Composable
fun ChatTypeFilterPopup(
    expanded: Boolean,
    state: ChatPopupFiltersState,
    anchorHeightPx: Int,
    onStateChange: (ChatPopupFiltersState) -> Unit,
    onDismissRequest: () -> Unit
) {
    // When collapsed, nothing is composed. Back press or an outside tap only calls
    // onDismissRequest, so the popup stays until the caller sets expanded to false.
    if (!expanded) return
    // Shown just below the anchor, whose height is given in pixels
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(x = 0, y = anchorHeightPx),
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        ),
        onDismissRequest = onDismissRequest
    ) {
        // The outer paddings inset the card 16dp from each side and leave an 8dp gap below the
        // anchor offset.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = AppTheme.colors.surface.contrast.value.toColor(),
            tonalElevation = 8.dp,
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                // The remember keys include state, so the callback is rebuilt for each new state.
                // A stale capture would undo earlier toggles: with personal=false and groups=true,
                // unchecking groups sends personal=false and groups=false.
                FilterPopupCheckboxRow(
                    stringResource(R.string.source_personal),
                    state.personal,
                    true,
                    remember(onStateChange, state) {
                        { onStateChange(state.copy(personal = it)) }
                    }
                )
                // Works like the row above, but changes only the groups flag.
                FilterPopupCheckboxRow(
                    stringResource(R.string.source_groups),
                    state.groups,
                    true,
                    remember(onStateChange, state) {
                        { onStateChange(state.copy(groups = it)) }
                    }
                )
            }
        }
    }
}
