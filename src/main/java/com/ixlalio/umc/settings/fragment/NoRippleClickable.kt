/*
 * Adds click handling to a modifier with no visual press feedback, built inside composed so each
 * use site keeps its own interaction source.
 */
package com.ixlalio.umc.settings.fragment

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role

internal fun Modifier.noRippleClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit
) = composed {
    // Remembered so the same source survives recomposition instead of being recreated each pass.
    val interactionSource = remember { MutableInteractionSource() }

    // indication = null is what removes the ripple; the other arguments pass through unchanged.
    clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onClick = onClick
    )
}
