/*
 * Wraps a modifier so that a click runs the given onClick lambda, with no press indication and
 * with the supplied enabled flag, click label and role.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class OnClickModifier(private val enabled: Boolean,
                      private val onClickLabel: String?,
                      private val role: Role?,
                      private val onClick: () -> Unit) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Remembered so the interaction source stays the same object across recompositions of this
        // composable call.
        val interactionSource = remember {
            MutableInteractionSource()
        }
        // indication = null turns off visual press feedback. The lambda passed to clickable
        // forwards to onClick only while enabled is true.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role, onClick = { onClick.invoke() }
        )
    }
}
