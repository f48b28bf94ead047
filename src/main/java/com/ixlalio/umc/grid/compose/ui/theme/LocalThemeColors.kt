package com.ixlalio.umc.grid.compose.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.ixlalio.umc.grid.compose.ui.theme.data.ThemeColors

/**
 * CompositionLocal providing access to the current theme colors.
 *
 * This local composition variable is set by [AppTheme] and should only be
 * accessed within UI components wrapped by [AppTheme].
 */
val LocalThemeColors: ProvidableCompositionLocal<ThemeColors> =
    staticCompositionLocalOf { error("ThemeColors is not provided! Make sure AppTheme is wrapping your UI.") }
