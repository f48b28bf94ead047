/*
 * Builds a clickable modifier with no ripple whose click always reports
 * SwyxCallerIdRepository.HIDDEN_KEY to the selection callback through HiddenKeyOptionClick. The
 * class holds the click settings, and invoking it during composition wraps the given modifier with
 * them.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

internal class HiddenKeyNoRippleClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onOptionSelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Remembered so the same interaction source is kept across recompositions at this call
        // site.
        val interactionSource = remember { MutableInteractionSource() }
        return modifier.clickable(
            interactionSource = interactionSource,
            // No indication, so the click shows no ripple.
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = HiddenKeyOptionClick(onOptionSelected),
        )
    }
}
