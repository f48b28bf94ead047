package com.ixlalio.umc.grid.compose.ui.theme

/**
 * User theme choice, where SYSTEM defers to the device night-mode flag.
 */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
