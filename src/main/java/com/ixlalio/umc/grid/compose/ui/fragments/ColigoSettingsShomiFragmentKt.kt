/*
 * Holds one back-arrow icon lambda for a settings screen, built from a localized description and
 * the neutral 900 theme colour, both read at composition time.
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

// Shared composable lambdas used by ColigoSettingsShomiFragment.
object `ComposableSingletons$ColigoSettingsShomiFragmentKt` {
  /**
   * The description and tint are read into locals before the Icon call, so both follow the current
   * locale and AppTheme on each recomposition.
   */
  internal val `lambda$487388202`: @Composable () -> Unit =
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
