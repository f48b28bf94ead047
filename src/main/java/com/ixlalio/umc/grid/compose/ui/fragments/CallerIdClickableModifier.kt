/*
 * Turns a caller ID row into a click target. Invoking the object on a modifier adds a clickable
 * handler that passes the stored caller ID and hidden flag to the fragment's setCallerID. No
 * ripple or other press indication is drawn, and the handler is ignored while enabled is false.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

internal class CallerIdClickableModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val fragment: ColigoSettingsCallerIDFragment,
    private val callerID: String,
    private val hidden: Boolean,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {

        // Remembered so the same interaction source is kept across recompositions of this call
        // site.
        val interactionSource = remember { MutableInteractionSource() }

        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = { fragment.setCallerID(callerID, hidden) }
        )
    }
}
