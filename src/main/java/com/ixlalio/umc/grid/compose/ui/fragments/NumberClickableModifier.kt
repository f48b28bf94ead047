/*
 * Wraps a modifier so that a click calls onNumber, with no press indication and with the given
 * enabled flag, accessibility click label and role.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class NumberClickableModifier(private val enabled: Boolean,
                              private val onClickLabel: String?,
                              private val role: Role?,
                              private val onNumber: () -> Unit) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps one MutableInteractionSource for this call site across recompositions
        // instead of creating a fresh one each time.
        val interactionSource = remember {
            MutableInteractionSource()
        }
        // Passing indication = null shows no ripple or other press feedback. If enabled is false,
        // clickable ignores taps and onNumber is not invoked.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role, onClick = { onNumber.invoke() }
        )
    }
}
