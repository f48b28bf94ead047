package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

/**
 * Serializable wrapper around a single [SystemColor].
 */
@Serializable
data class SystemColors(
    // Uses the custom SystemColorSerializer for the nested color tokens.
    @Serializable(with = SystemColorSerializer::class) val color: SystemColor = SystemColor.DEFAULT
)
