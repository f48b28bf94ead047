/*
 * Gives read access to the colours and dark flag that the AppTheme composable provides through
 * composition locals. Each getter reads the local's current value, so it works only during
 * composition. The two main-colour functions convert the brand 600 shade into a Compose Color.
 */
package com.ixlalio.umc.grid.compose.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

import com.ixlalio.umc.grid.compose.ui.theme.data.LocalShomiThemeColors
import com.ixlalio.umc.grid.compose.ui.theme.data.ShomiThemeColors
import com.ixlalio.umc.grid.compose.ui.theme.data.ThemeColors
import com.ixlalio.umc.grid.compose.utils.toColor

object AppTheme {
  val colors: ThemeColors
    @Composable
    @ReadOnlyComposable
    get() = LocalThemeColors.current

  val shomiColors: ShomiThemeColors
    @Composable
    @ReadOnlyComposable
    get() = LocalShomiThemeColors.current

  /**
   * Outside any AppTheme provider this returns false, the default of LocalIsDarkTheme.
   */
  val isDark: Boolean
    @Composable
    @ReadOnlyComposable
    get() = LocalIsDarkTheme.current

  @Composable
  @ReadOnlyComposable
  fun getMainColor(): Color = colors.brand.color600.value.toColor()

  @Composable
  @ReadOnlyComposable
  fun getShomiMainColor(): Color = shomiColors.brand.color600.value.toColor()
}
