/*
 * Holds the success, warning, error and info color tokens, each defaulting to its token type's
 * DEFAULT.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

@Serializable(with = SystemColorSerializer::class)
data class SystemColor(
  val colorSuccess: SystemColorToken = SystemColorToken.DEFAULT,
  val colorWarning: SystemColorToken = SystemColorToken.DEFAULT,
  val colorError: SystemColorToken = SystemColorToken.DEFAULT,
  val colorInfo: InfoColorToken = InfoColorToken.DEFAULT,
) {
  companion object {
    /**
     * A no-argument instance, so all four tokens take their defaults.
     */
    val DEFAULT: SystemColor = SystemColor()
  }
}
