/*
 * Serializable light and dark string maps, each empty when absent from input.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

@Serializable
data class PictogramsData(
    val light: Map<String, String> = emptyMap(),
    val dark: Map<String, String> = emptyMap()
)
