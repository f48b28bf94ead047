/*
 * Keeps reusable composable lambdas for the contacts screen: a themed back-arrow icon and a block
 * that draws nothing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contacts

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        stringResource(id = R.string.content_description_back),
        tint = AppTheme.colors.neutral.color900.value.toColor()
    )
}

/**
 * Emits nothing, so it can fill a composable slot that must be supplied but should stay blank.
 */
internal val emptyContent: @Composable () -> Unit = @Composable {
}
