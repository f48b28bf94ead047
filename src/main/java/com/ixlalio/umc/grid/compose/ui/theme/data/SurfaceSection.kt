/*
 * Holds a surface palette under the JSON key "color", decoded with per-token fallback.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

@Serializable
data class SurfaceSection(
  @Serializable(with = SurfaceColorsSerializer::class)
  val color: SurfaceColors,
)
