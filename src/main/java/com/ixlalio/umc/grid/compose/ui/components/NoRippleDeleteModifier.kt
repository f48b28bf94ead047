/*
 * Composable modifier transform that makes an element clickable with no visual indication. Each
 * click runs the delete callback through DeleteMessageAction, and enabled, label and role pass
 * straight to clickable.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

internal class NoRippleDeleteModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onDeleteMessage: () -> Unit
) : @Composable (Modifier) -> Modifier {
    @Override
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        // Remembered so the same interaction source survives recompositions of the caller instead
        // of being recreated on each one.
        val interactionSource = remember { MutableInteractionSource() }

        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = DeleteMessageAction(onDeleteMessage)
        )
    }
}
