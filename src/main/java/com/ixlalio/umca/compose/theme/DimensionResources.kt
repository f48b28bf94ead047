package com.ixlalio.umca.compose.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing and sizes shared by the empty-state layouts.
 */
object DimensionResources {
    data class Dimensions(
        val sizeLarge: Dp = 24.dp,
        val sizeHuge: Dp = 32.dp,
        val settingsPictogramSize: Dp = 120.dp,
        val buttonRadius: Dp = 8.dp,
    )
}
