/*
 * Wraps a modifier so that a click calls onVoicemail, without press indication, applying the given
 * enabled flag, accessibility click label and role.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class VoicemailClickableModifier(private val enabled: Boolean,
                                 private val onClickLabel: String?,
                                 private val role: Role?,
                                 private val onVoicemail: () -> Unit) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps a single interaction source for this call site across recompositions, so
        // clickable is not given a new one each time.
        val interactionSource = remember {
            MutableInteractionSource()
        }
        // With indication = null there is no ripple or other press feedback. When enabled is
        // false, clicks are ignored and onVoicemail never runs.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role, onClick = { onVoicemail.invoke() }
        )
    }
}
