/*
 * Lists three colour modes: one automatic mode and two fixed ones, dark and light.
 */
package com.ixlalio.umc.grid.compose.ui.theme

enum class ColourMode {
  AUTOMATIC,
  DARK,
  LIGHT,
}
