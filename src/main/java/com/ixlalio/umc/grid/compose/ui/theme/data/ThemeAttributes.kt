/*
 * Models a theme's attribute sections for kotlinx.serialization: color, surface and system decode
 * into typed classes, the rest stay raw JsonElement trees, and shomi nests another full
 * ThemeAttributes.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property defaults to null, so an absent JSON key decodes to null; the JSON key z maps to
 * zIndex.
 */
@Serializable
data class ThemeAttributes(
    val animation: JsonElement? = null,
    val behaviour: JsonElement? = null,
    val shomi: ThemeAttributes? = null,
    val border: JsonElement? = null,
    val color: ColorSection? = null,
    val surface: SurfaceSection? = null,
    val system: SystemColors? = null,
    val elevation: JsonElement? = null,
    val opacity: JsonElement? = null,
    val size: JsonElement? = null,
    val spacing: JsonElement? = null,
    @SerialName("z") val zIndex: JsonElement? = null,
    val font: JsonElement? = null,
    val typography: JsonElement? = null,
)
