/*
 * Parses color strings into Compose colors. toColor accepts #hex, rgb(r,g,b) and rgba(r,g,b,a).
 * resolveToColor first maps a {token.path} reference to a string from the active theme and then
 * parses that string. A parse failure yields Color.Unspecified, while a missing theme key yields
 * Color.Transparent.
 */
package com.ixlalio.umc.grid.compose.utils

import androidx.compose.ui.graphics.Color
import com.ixlalio.umc.grid.compose.ui.theme.repository.ThemeRepository

fun String.toColor(): Color {
    // runCatching turns malformed input, such as bad hex, a non-integer channel or too few
    // components, into Color.Unspecified instead of throwing.
    return runCatching {
        val input = trim()

        when {
            // HEX format
            input.startsWith("#") -> {
                Color(android.graphics.Color.parseColor(input))
            }

            // RGB format
            input.startsWith("rgb(") -> {
                val colorValues = input
                    .removePrefix("rgb(")
                    .removeSuffix(")")
                    .split(",")
                    .map { it.trim().toInt() }

                // Out-of-range channels are clamped, so rgb(300,-5,10) gives (255,0,10), and
                // components after the third are ignored.
                Color(
                    android.graphics.Color.rgb(
                        colorValues[0].coerceIn(0, 255),
                        colorValues[1].coerceIn(0, 255),
                        colorValues[2].coerceIn(0, 255)
                    )
                )
            }

            // RGBA format → supports 0–1 OR 0–255 alpha
            input.startsWith("rgba(") -> {
                val colorValues = input
                    .removePrefix("rgba(")
                    .removeSuffix(")")
                    .split(",")
                    .map { it.trim() }

                val r = colorValues[0].toInt().coerceIn(0, 255)
                val g = colorValues[1].toInt().coerceIn(0, 255)
                val b = colorValues[2].toInt().coerceIn(0, 255)

                val aString = colorValues[3]
                val aNumber = aString.toFloatOrNull()

                // An alpha of 1 or less is a fraction, so 0.5 becomes 127 after truncation. A
                // larger alpha is taken as 0–255, so 200 stays 200. A non-numeric alpha means
                // fully opaque.
                val a = when {
                    aNumber == null -> 255
                    aNumber <= 1f -> (aNumber.coerceIn(0f, 1f) * 255) // 0–1 range
                    else -> aNumber                                   // direct alpha 0–255
                }.toInt().coerceIn(0, 255)

                Color(android.graphics.Color.argb(a, r, g, b))
            }

            else -> Color.Unspecified
        }
    }.getOrDefault(Color.Unspecified)
}

fun String.resolveToColor(): Color {
    val input = trim()
    return if (input.startsWith("{") && input.endsWith("}")) {
        // Dots become hyphens, so {primary.main} reads the theme key primary-main.
        val colorKey = input.substring(1, input.length - 1)
            .trim()
            .replace(".", "-")
        val value = ThemeRepository.readValueFromActiveTheme(colorKey)
        return if (value == null) {
            Color.Transparent
        } else {
            value.toColor()
        }
    } else {
        toColor()
    }
}
