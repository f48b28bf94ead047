/*
 * Immutable record; every field other than id defaults to null or false.
 */
package com.ixlalio.umc.grid.compose.viewmodel.recent

data class NonUserExtensionData(
    val id: String?,
    val extension: String? = null,
    val displayName: String? = null,
    val isShomi: Boolean = false
)
