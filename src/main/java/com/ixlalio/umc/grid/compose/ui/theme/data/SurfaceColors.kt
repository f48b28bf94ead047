/*
 * Groups eight surface color tokens, converted to JSON by SurfaceColorsSerializer and passed down
 * the composition through LocalSurfaceColors.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.serialization.Serializable

@Serializable(with = SurfaceColorsSerializer::class)
data class SurfaceColors(
  val base: ColorToken,
  val dark: ColorToken,
  val light: ColorToken,
  val main: ColorToken,
  val contrast: ColorToken,
  val static: ColorToken,
  val brand: ColorToken,

  val popover: ColorToken,
)


/**
 * Has no fallback palette, so reading it where no provider supplies one throws.
 */
val LocalSurfaceColors = staticCompositionLocalOf<SurfaceColors> {
  error("SurfaceColors not provided")
}
