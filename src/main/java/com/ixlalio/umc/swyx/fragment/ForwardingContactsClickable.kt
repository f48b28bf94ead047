/*
 * Turns an onContacts callback into a Modifier transform that makes an element clickable with no
 * visual indication, forwarding the enabled flag, click label and role to clickable.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role

class ForwardingContactsClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onContacts: () -> Unit,
) : ((Modifier) -> Modifier) {

    override fun invoke(modifier: Modifier): Modifier {
        // composed delays building the clickable until the modifier is applied, so each use keeps
        // its own remembered interaction source.
        return modifier.composed {
            val interactionSource = remember { MutableInteractionSource() }
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClickLabel = onClickLabel,
                role = role,
                onClick = {
                    onContacts()
                }
            )
        }
    }
}
