/*
 * Provides a single back-arrow icon lambda for a settings screen; its text and colour come from
 * resources and AppTheme each time it is composed.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

// Shared composable lambdas used by ColigoSettingsTimePlansFragment.
object `ComposableSingletons$ColigoSettingsTimePlansFragmentKt` {
  /**
   * The tint is the theme's neutral 900 value converted with toColor, and the description uses the
   * same back-label string resource as the other settings screens' back arrows.
   */
  internal val `lambda$1388340490`: @Composable () -> Unit =
      {
        val content_description = stringResource(id = R.string.content_description_back)
        val tint = AppTheme.colors.neutral.color900.value.toColor()
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = content_description,
            tint = tint,
        )
      }
}
