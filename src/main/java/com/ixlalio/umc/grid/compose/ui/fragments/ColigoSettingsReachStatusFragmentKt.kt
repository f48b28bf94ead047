/*
 * Holds ready-made composable lambdas for a settings screen: back-arrow, calendar, clock and
 * down-arrow icons, OK and Cancel labels, and an enter-time label. Each lambda resolves its string
 * or drawable and its AppTheme colour when it is composed. It turns the theme value into a Compose
 * colour with toColor, so a theme change shows up on the next recomposition. None of the lambdas
 * holds state, so they can be passed as slots in any order.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

// Shared composable lambdas used by ColigoSettingsReachStatusFragment.
object `ComposableSingletons$ColigoSettingsReachStatusFragmentKt` {
  /**
   * Back-arrow icon with a localized description for accessibility; it uses the neutral 900 tint,
   * unlike the brand 600 tint of the other icons here.
   */
  internal val `lambda$_77011190`: @Composable () -> Unit =
      {
        val content_description = stringResource(id = R.string.content_description_back)
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = content_description,
            tint = AppTheme.colors.neutral.color900.value.toColor(),
        )
      }


  internal val `lambda$2084087781`: @Composable () -> Unit =
      {
        Icon(painter = painterResource(id = R.drawable.ic_calendar), contentDescription = "",
            tint = AppTheme.colors.brand.color600.value.toColor())
      }


  /**
   * The RowScope receiver means this text can be passed only where a row-scoped slot is expected,
   * such as button content.
   */
  internal val `lambda$1889333121`: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.ok),
            color = AppTheme.colors.brand.color600.value.toColor())
      }


  internal val `lambda$_131998973`: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.cancel),
            color = AppTheme.colors.brand.color600.value.toColor())
      }


  internal val `lambda$_562365180`: @Composable () -> Unit =
      {
        Icon(painter = painterResource(id = R.drawable.ic_time), contentDescription = "", tint =
            AppTheme.colors.brand.color600.value.toColor())
      }


  /**
   * Same label and colour as lambda$1889333121 but a separate instance, so changing one does not
   * change the other.
   */
  internal val `lambda$1091280554`: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.ok),
            color = AppTheme.colors.brand.color600.value.toColor())
      }


  internal val `lambda$1192650540`: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.cancel),
            color = AppTheme.colors.brand.color600.value.toColor())
      }


  internal val `lambda$457213104`: @Composable () -> Unit =
      {
        Text(text = stringResource(id = R.string.time_input_enter_time),
            color = AppTheme.colors.neutral.color900.value.toColor())
      }


  internal val `lambda$432396369`: @Composable () -> Unit =
      {
        Icon(painter = painterResource(id = R.drawable.icon_navigation_down),
            contentDescription = "", tint = AppTheme.colors.brand.color600.value.toColor())
      }
}
