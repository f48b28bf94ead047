/*
 * Serializable color token with optional description and type, a hex value string, and a shared
 * default instance.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

@Serializable
data class ColorToken constructor(
    val description: String? = null,
    val type: String? = null,
    val value: String = "#00000000",
) {
    companion object {
        val DEFAULT = ColorToken()
    }
}
