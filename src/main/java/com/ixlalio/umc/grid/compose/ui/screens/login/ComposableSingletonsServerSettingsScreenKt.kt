/*
 * Keeps four composable lambdas as vals of an object, so each call site gets the same lambda
 * instance instead of a new one. Two draw the close icon tinted with the theme's neutral 900
 * shade, and two show the internal and external server labels from string resources.
 */
package com.ixlalio.umc.grid.compose.ui.screens.login

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

internal object ComposableSingletonsServerSettingsScreenKt {
  /**
   * The tint reads AppTheme.colors, so the icon takes the neutral colour of whatever AppTheme
   * encloses it. The null content description makes the icon decorative for accessibility
   * services.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(painterResource(id = R.drawable.icon_close), null,
          tint=AppTheme.colors.neutral.color900.value.toColor() )
  }

  internal val secondCloseIcon: @Composable () -> Unit = {
      Icon(painterResource(id = R.drawable.icon_close), null,
          tint=AppTheme.colors.neutral.color900.value.toColor() )
  }

  internal val internalServerLabel: @Composable () -> Unit = {
      Text(stringResource(id = R.string.internal_server))
  }

  internal val externalServerLabel: @Composable () -> Unit = {
      Text(stringResource(id = R.string.external_server))
  }
}
