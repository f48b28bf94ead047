/*
 * Shares one ShomiThemeColors value through the Compose tree, with no fallback.
 */
@file:JvmName("ShomiThemeColorsKt")

package com.ixlalio.umc.grid.compose.ui.theme.data

import androidx.compose.runtime.staticCompositionLocalOf

val LocalShomiThemeColors = staticCompositionLocalOf<ShomiThemeColors> {
    // Reading it without an enclosing provider throws IllegalStateException.
    error("LocalShomiThemeColors not provided")
}
