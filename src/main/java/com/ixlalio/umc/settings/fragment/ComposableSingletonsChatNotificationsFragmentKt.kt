/*
 * Holds a back-arrow icon, built once as a composable lambda, for the chat notifications screen,
 * tinted with the theme's brand 900 color.
 */
package com.ixlalio.umc.settings.fragment

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * Back navigation icon for the chat notifications screen.
 */
internal object ComposableSingletonsChatNotificationsFragmentKt {

    /**
     * The label and tint are read only when the lambda is composed, so they follow the current
     * locale and theme.
     */
    internal val chatBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
            tint = AppTheme.colors.brand.color900.value.toColor(),
        )
    }
}
