/*
 * Wraps a modifier so that a click calls the fragment's unsetCallerID. No press indication is
 * drawn, and enabled, onClickLabel and role are passed straight through to clickable.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

internal class CallerIdUnsetClickableModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val fragment: ColigoSettingsCallerIDFragment,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {

        // Remembered so the interaction source stays the same object across recompositions instead
        // of being recreated on each one.
        val interactionSource = remember { MutableInteractionSource() }

        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = { fragment.unsetCallerID() }
        )
    }
}
