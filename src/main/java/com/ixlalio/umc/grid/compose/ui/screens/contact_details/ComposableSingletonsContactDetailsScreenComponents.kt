/*
 * Holds a reusable back-arrow icon, stored as a composable lambda value that callers can pass
 * wherever a @Composable () -> Unit slot is expected.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * The tint follows AppTheme's neutral color900, passed through toColor.
 */
internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.content_description_back),
        tint = AppTheme.colors.neutral.color900.value.toColor()
    )
}
