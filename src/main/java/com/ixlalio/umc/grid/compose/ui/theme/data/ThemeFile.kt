package com.ixlalio.umc.grid.compose.ui.theme.data

/**
 * Picks the correct ThemeAttributes from the parsed JSON map.
 */
internal fun Map<String, ThemeAttributes>.pickTheme(brand: Brand, isDark: Boolean): ThemeAttributes {
    val key = brand.designKeyName(isDark = isDark)
    // No fallback theme: a missing brand or mode key throws IllegalStateException.
    return this[key] ?: error("Theme key '$key' missing in JSON")
}
