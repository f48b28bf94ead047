/*
 * Wraps a modifier so that a click calls onContacts, without press indication, using the given
 * enabled flag, accessibility click label and role.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class ContactsClickableModifier(private val enabled: Boolean,
                                private val onClickLabel: String?,
                                private val role: Role?,
                                private val onContacts: () -> Unit) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps one interaction source for this call site across recompositions, so
        // clickable is not handed a new source each time.
        val interactionSource = remember {
            MutableInteractionSource()
        }
        // indication = null gives no visual press feedback such as a ripple. When enabled is
        // false, clicks are ignored and onContacts is never called.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role, onClick = { onContacts.invoke() }
        )
    }
}
