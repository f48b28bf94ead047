/*
 * Wraps a modifier so that a tap passes its stored caller ID and hidden flag to the fragment's
 * setCallerID, applying the enabled flag, click label and role to the click.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class NoRippleClickableModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val fragment: ColigoReachCallerIDFragment,
    private val callerID: String,
    private val hidden: Boolean
) {
    // Clickable without ripple indication that selects the caller ID.
    @Composable
    fun invoke(composed: Modifier): Modifier {
        // Remembered so the same interaction source survives recomposition instead of being
        // recreated on each redraw.
        val interactionSource = remember { MutableInteractionSource() }
        // No indication is drawn on press, and a disabled instance never calls setCallerID.
        return composed.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = {
                fragment.setCallerID(callerID, hidden)
            })
    }
}
