/*
 * Turns a Modifier into one that is clickable with no visual indication and invokes
 * VoiceInputAction on click. A null callback leaves the element clickable and announced to
 * accessibility, yet clicks do nothing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/** Clickable without ripple indication that triggers voice input. */
class VoiceInputClickableModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onVoiceInputClick: (() -> Unit)?,
) : @Composable (Modifier) -> Modifier {
    /**
     * Must run during composition because remember keeps one interaction source per call site
     * across recompositions.
     */
    @Composable
    override fun invoke(modifier: Modifier): Modifier =
        modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = VoiceInputAction(onVoiceInputClick),
        )
}
