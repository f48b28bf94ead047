package com.ixlalio.umc.grid.compose.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

object ComposeColorUtils {

    fun colorToHexString(color: Color): String {
        // Convert Color to ARGB int (alpha included)
        val argb = color.toArgb()
        // Format as #AARRGGBB
        return String.format("#%08X", argb)
    }

    fun hexToColor(hex: String): Color {
        return try {
            Color(android.graphics.Color.parseColor(hex))
        } catch (e: Exception) {
            // Fallback to Transparent if invalid hex is provided
            Color.Transparent
        }
    }
}
