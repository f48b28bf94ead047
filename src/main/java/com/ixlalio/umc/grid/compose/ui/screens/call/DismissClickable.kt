/*
 * Wraps a dismiss callback in a tap modifier whose only action is to run onDismissRequest. Its
 * only state is the interaction source that each composed element remembers.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role

class DismissClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onDismissRequest: () -> Unit,
) {

    /**
     * With enabled false the clickable ignores taps, so the callback never runs; a null role or
     * label simply adds no accessibility information.
     */
    fun modifier(): Modifier {
        return Modifier.composed(
            factory = {
                val interactionSource = remember { MutableInteractionSource() }
                clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClickLabel = onClickLabel,
                    role = role,
                    onClick = {
                        onDismissRequest()
                    }
                )
            }
        )
    }
}
