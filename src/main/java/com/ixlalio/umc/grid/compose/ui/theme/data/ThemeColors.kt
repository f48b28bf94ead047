package com.ixlalio.umc.grid.compose.ui.theme.data

/**
 * Contains all the resolved color tokens for the current theme.
 * This data class provides a complete context of the theme's color palette
 * for consumers of the design system.
 */
data class ThemeColors(
    val brand: BrandColors,
    val neutral: NeutralColors,
    val system: SystemColor,
    val surface: SurfaceColors,
)
