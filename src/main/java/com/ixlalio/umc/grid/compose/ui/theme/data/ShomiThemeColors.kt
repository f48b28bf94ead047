/*
 * Bundles the brand, accent and neutral color groups of one theme.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

data class ShomiThemeColors(
    val brand: BrandColors, // required
    val accent: AccentColors? = null, // optional
    val neutral: NeutralColors? = null // optional
)
