/*
 * Pairs a main and a light ColorToken, both defaulted, so JSON missing either field still decodes.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

@Serializable
data class SystemColorToken(
    val main: ColorToken = ColorToken.DEFAULT,
    val light: ColorToken = ColorToken.DEFAULT,
) {
    companion object {
        val DEFAULT =
            SystemColorToken(
                main = ColorToken.DEFAULT,
                light = ColorToken.DEFAULT,
            )
    }
}
