/*
 * Builds the app's colour theme for a brand and provides it to its content through composition
 * locals. It reads the saved theme mode, falling back to SYSTEM, and decides between dark and
 * light. It records the active theme key in ThemeRepository, picks the matching theme data and
 * checks every required colour section. AppTheme's getters then read the provided values.
 */
package com.ixlalio.umc.grid.compose.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.ui.theme.data.LocalShomiThemeColors
import com.ixlalio.umc.grid.compose.ui.theme.data.ShomiThemeColors
import com.ixlalio.umc.grid.compose.ui.theme.data.ThemeColors
import com.ixlalio.umc.grid.compose.ui.theme.data.pickTheme
import com.ixlalio.umc.grid.compose.ui.theme.repository.ThemeRepository

/**
 * A static local makes any change of the provided value recompose the whole content instead of
 * only its readers.
 */
val LocalIsDarkTheme: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf<Boolean> { false }

@Composable
fun AppTheme(
  brand: Brand,
  content: @Composable () -> Unit,
) {
  // Trigger recomposition when theme version changes
  ThemeRepository.themeVersion.value
  val context = LocalContext.current
  // This runs on every recomposition and must come before themeMode is read.
  ThemePreferences.initialize(context)
  val themeModePreference by ThemePreferences.themeMode
  val shouldUseDarkTheme = shouldUseDarkTheme(themeModePreference ?: ThemeMode.SYSTEM)

  val currentKey = brand.designKeyName(shouldUseDarkTheme)
  // SideEffect runs only after a composition is applied, so an abandoned composition never changes
  // the repository's active key.
  SideEffect {
    ThemeRepository.setActiveThemeKey(currentKey)
  }

  val themeData = ThemeRepository.theme().pickTheme(brand, shouldUseDarkTheme)
  // Any missing section throws IllegalStateException and fails composition rather than drawing
  // with partial colours.
  val color = themeData.color ?: error("Theme missing color section")
  val currentTheme = ThemeColors(
    brand = color.brand ?: error("Theme missing color.brand"),
    neutral = color.neutral ?: error("Theme missing color.neutral"),
    system = themeData.system?.color ?: error("Theme missing system.color"),
    surface = themeData.surface?.color ?: error("Theme missing surface.color"),
  )

  val shomiColor = themeData.shomi?.color ?: error("Theme missing shomi.color section")
  // Only the shomi brand is checked; accent and neutral are passed on as they come.
  val shomiTheme = ShomiThemeColors(
    brand = shomiColor.brand ?: error("Theme missing shomi.color.brand"),
    accent = shomiColor.accent,
    neutral = shomiColor.neutral,
  )

  CompositionLocalProvider(
    LocalThemeColors provides currentTheme,
    LocalShomiThemeColors provides shomiTheme,
    LocalIsDarkTheme provides shouldUseDarkTheme,
  ) {
    content()
  }
}

// SYSTEM follows the device setting, DARK and LIGHT force the mode.
@Composable
private fun shouldUseDarkTheme(themeMode: ThemeMode): Boolean =
  when (themeMode) {
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.DARK -> true
    ThemeMode.LIGHT -> false
  }
