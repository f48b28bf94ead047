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
 * Composable lambdas for the app permissions and usage settings screen:
 * the back navigation icon and an empty slot.
 */
internal object ComposableSingletonsSettingsAppPermissionsAndUsageFragmentKt {

    /**
     * Back icon with the brand 900 tint, shared as one lambda instance, like the empty slot below.
     */
    internal val appPermissionsBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
            tint = AppTheme.colors.brand.color900.value.toColor(),
        )
    }

    /** Empty composable slot. */
    internal val appPermissionsEmpty: @Composable () -> Unit = {}
}
