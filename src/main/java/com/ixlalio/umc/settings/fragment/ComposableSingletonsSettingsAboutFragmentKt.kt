/*
 * Supplies the About screen's back arrow as a ready-made composable; unlike the chat screen's
 * arrow, it uses the neutral 900 color rather than brand.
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
 * Back navigation icon for the About settings screen.
 */
internal object ComposableSingletonsSettingsAboutFragmentKt {

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the string resource lets screen
     * readers announce it in the app's language.
     */
    internal val settingsAboutBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
            tint = AppTheme.colors.neutral.color900.value.toColor(),
        )
    }
}
