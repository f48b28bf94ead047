/*
 * Groups three optional palettes; brand and accent use custom JSON serializers, and absent
 * sections decode to null.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Immutable
@Serializable
data class ColorSection(
    val neutral: NeutralColors? = null,
    @Serializable(with = BrandColorsSerializer::class) val brand: BrandColors? = null,
    @Serializable(with = AccentColorsSerializer::class) val accent: AccentColors? = null
)
