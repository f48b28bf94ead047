/*
 * Groups nine named SystemColorToken slots, each defaulting to SystemColorToken.DEFAULT, so a
 * partly filled palette still yields a complete set.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

/**
 * Uses InfoColorTokenSerializer instead of the generated serializer, so decoding tolerates missing
 * or malformed slots.
 */
@Serializable(InfoColorTokenSerializer::class)
data class InfoColorToken(
    val yellow: SystemColorToken = SystemColorToken.DEFAULT,
    val lemon: SystemColorToken = SystemColorToken.DEFAULT,
    val grass: SystemColorToken = SystemColorToken.DEFAULT,
    val turquoise: SystemColorToken = SystemColorToken.DEFAULT,
    val blue: SystemColorToken = SystemColorToken.DEFAULT,
    val cobalt: SystemColorToken = SystemColorToken.DEFAULT,
    val violet: SystemColorToken = SystemColorToken.DEFAULT,
    val purple: SystemColorToken = SystemColorToken.DEFAULT,
    val pink: SystemColorToken = SystemColorToken.DEFAULT,
) {
    companion object {
        val DEFAULT = InfoColorToken()
    }
}
