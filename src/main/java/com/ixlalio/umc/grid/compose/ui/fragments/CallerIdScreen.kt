/*
 * Lays out a caller ID chooser: a back-arrow app bar, a search field and one lazy list, all themed
 * from a fixed brand. It keeps no state of its own. The caller supplies the query text, receives
 * each edit through onQueryChanged, supplies the clear behaviour as a modifier and supplies every
 * row. CallerIdRow draws one entry as a label that fills the width, with a check mark at the end
 * when selected.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * The caller ID chooser shared by the settings and the per-call screens: a search field, the
 * default entry, the hidden entry and the caller IDs that [list] adds.
 */
@Composable
internal fun CallerIdScreen(
    navController: NavController,
    query: String,
    onQueryChanged: (String) -> Unit,
    clearQueryModifier: Modifier,
    defaultRow: @Composable () -> Unit,
    hiddenRow: @Composable () -> Unit,
    list: LazyListScope.() -> Unit,
) {
    // The brand is resolved from a fixed build name, so every AppTheme.colors value read below
    // comes from that one brand.
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                    // The enclosing column pushes the bar below the status bar. The back icon only
                    // calls navigateUp on the passed controller and leaves the query untouched.
                    NavigationAppBar(
                        title = stringResource(R.string.caller_id),
                        navigationIcon = {
                            IconButton(onClick = { navController.navigateUp() }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_description_back),
                                    tint = AppTheme.colors.neutral.color900.value.toColor())
                            }
                        },
                    )
                }
            },
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // The field is fully controlled: it shows query and reports edits through
                // onQueryChanged, so typed text only appears once the caller writes it back into
                // query.
                TextField(
                    value = query,
                    onValueChange = onQueryChanged,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.search)) },
                    leadingIcon = {
                        Icon(painterResource(R.drawable.icon_search), null, tint = AppTheme.colors.neutral.color600.value.toColor())
                    },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            // Drawn only for a non-empty query. The icon has no click handler of
                            // its own, so clearing depends entirely on clearQueryModifier.
                            Icon(Icons.Default.Close, stringResource(R.string.clear_filters), modifier = clearQueryModifier,
                                tint = AppTheme.colors.neutral.color600.value.toColor())
                        }
                    },
                    colors = TextFieldDefaults.textFieldColors(
                        backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                        textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    ),
                )
                // The list fills the space left under the search field inside the scaffold's inner
                // padding.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The default and hidden rows share one lazy item placed first, so they scroll
                    // with the list. The query filters them only if the caller's row lambdas do
                    // so.
                    item {
                        defaultRow()
                        hiddenRow()
                    }
                    // The caller's items follow that first item, and their keys and content types
                    // are set by list itself.
                    list()
                }
            }
        }
    }
}

/** One caller ID entry, marked when it is the one in use. */
@Composable
internal fun CallerIdRow(text: String, selected: Boolean, modifier: Modifier) {
    // The caller's modifier comes before width and padding, so a clickable passed in covers the
    // whole padded row, not just the text.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all remaining width, which pins the check mark to the end of
        // the row.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            style = MaterialTheme.typography.body1,
        )
        // Unselected rows draw nothing after the label, so no space is reserved for the mark.
        if (selected) {
            Icon(painterResource(R.drawable.ic_icon_action_checkmark), null, tint = AppTheme.colors.brand.color600.value.toColor())
        }
    }
}
