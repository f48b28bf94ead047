/*
 * Composable modifier transform that makes an element clickable with no visual indication. Each
 * click runs the try-again callback through TryAgainAction, and enabled, label and role pass
 * straight to clickable.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

internal class NoRippleTryAgainModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onTryAgain: () -> Unit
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
            onClick = TryAgainAction(onTryAgain)
        )
    }
}
