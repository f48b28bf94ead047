/*
 * Material top app bars on the app theme, all built on NavigationAppBar. The back-arrow variants
 * share the private BackArrow, which navigates up through the NavController they are given. Theme
 * colour values are turned into Compose colours with toColor.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * Height of the status bar, for screens that draw behind it.
 */
@Composable
fun rememberStatusBarTopPadding(): Dp =
    WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

/**
 * App bar with a title and a back arrow that navigates up.
 */
@Composable
fun BackArrowNavAppBar(
    title: String,
    navController: NavController,
) {
    // Passes no actions and no divider, so the bar holds only the back arrow and the title.
    NavigationAppBar(title = title, navigationIcon = { BackArrow(navController) })
}

/**
 * BackArrowNavAppBar with a check-mark action, which is clickable only while enableActionIcon is
 * true.
 */
@Composable
fun BackArrowNavAppBarWithActionIcon(
    navController: NavController,
    title: String,
    enableActionIcon: Boolean,
    onClickAction: () -> Unit,
) {
    // The check mark uses the brand colour while enabled and neutral grey while disabled, so the
    // tint matches whether the button reacts to taps.
    NavigationAppBar(
        title = title,
        actions = {
            IconButton(onClick = onClickAction, enabled = enableActionIcon) {
                Icon(
                    painter = painterResource(R.drawable.ic_icon_action_checkmark),
                    contentDescription = null,
                    tint = if (enableActionIcon) AppTheme.colors.brand.color600.value.toColor()
                    else AppTheme.colors.neutral.color300.value.toColor(),
                )
            }
        },
        navigationIcon = { BackArrow(navController) },
    )
}

/**
 * Uses the icon's own name as its content description, and on tap pops the back stack via
 * navigateUp.
 */
@Composable
private fun BackArrow(navController: NavController) {
    IconButton(onClick = { navController.navigateUp() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, Icons.AutoMirrored.Filled.ArrowBack.name)
    }
}

/**
 * Flat app bar on the surface colour: the navigation icon (shown unless showNavigationIcon is
 * false), the title, the actions and, with showDivider, a divider below.
 */
@Composable
fun NavigationAppBar(
    title: String,
    actions: (@Composable RowScope.() -> Unit)? = null,
    showNavigationIcon: Boolean = true,
    showDivider: Boolean = false,
    navigationIcon: @Composable () -> Unit = {},
) {
    // The Column stacks the optional divider directly under the bar.
    Column {
        // Passing null rather than the empty default is what leaves out the navigation slot; with
        // elevation 0 the bar is flat, and a long title ends in an ellipsis on one line.
        TopAppBar(
            title = {
                Text(
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.h6,
                )
            },
            navigationIcon = if (showNavigationIcon) navigationIcon else null,
            actions = actions ?: {},
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            contentColor = AppTheme.colors.neutral.color900.value.toColor(),
            elevation = 0.dp,
        )
        // The divider spans the full width in the light neutral shade.
        if (showDivider) {
            Divider(color = AppTheme.colors.neutral.color200.value.toColor())
        }
    }
}
