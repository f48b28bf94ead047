/*
 * Wraps a modifier so that a tap asks the fragment to drop its caller ID override through
 * unsetCallerID, applying the enabled flag, click label and role.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class UnsetCallerIdModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val fragment: ColigoReachCallerIDFragment
) {
    // Clickable without ripple indication that clears the caller ID override.
    @Composable
    fun invoke(composed: Modifier): Modifier {
        // Remembered so the interaction source is kept across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        // With indication set to null no ripple appears, and when enabled is false taps are
        // ignored.
        return composed.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = {
                fragment.unsetCallerID()
            })
    }
}
