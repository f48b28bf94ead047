/*
 * Deserializes theme variables into string-to-string maps for the light, dark and static sets,
 * plus an optional version string.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so input missing any key still decodes, and the serialized key
 * "static" fills staticMap.
 */
@Serializable
data class VariablesResponse(
    val light: Map<String, String> = emptyMap(),
    val dark: Map<String, String> = emptyMap(),
    @SerialName("static") val staticMap: Map<String, String> = emptyMap(),
    val version: String? = null
)
