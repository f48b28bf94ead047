/*
 * Serializable label set: an optional version and labels nested two string levels deep.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

@Serializable
data class LabelsData(
    val version: String? = null,
    val labels: Map<String, Map<String, String>> = emptyMap()
)
