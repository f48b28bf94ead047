/*
 * Builds a ripple-free clickable modifier whose click passes the stored internal number to the
 * selection callback through InternalNumberOptionClick. The enabled flag, accessibility label and
 * role go unchanged to clickable, so with enabled false the click does nothing.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

internal class InternalNumberNoRippleClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onOptionSelected: (String) -> Unit,
    private val internalNumber: String,
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps one interaction source per call site across recompositions, which is why
        // invoke must run inside composition.
        val interactionSource = remember { MutableInteractionSource() }
        return modifier.clickable(
            interactionSource = interactionSource,
            // No indication, so the click shows no ripple.
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = InternalNumberOptionClick(onOptionSelected, internalNumber),
        )
    }
}
