/*
 * Makes an element clear the search query when clicked. Invoking the object adds a clickable
 * handler that passes an empty string to onQueryChanged and draws no press indication. The
 * interaction source is remembered, so it persists across recompositions.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

internal class CallerIdQueryClearClickableModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onQueryChanged: (String) -> Unit,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {

        val interactionSource = remember { MutableInteractionSource() }

        // While enabled is false, clicks do not reach onQueryChanged.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = { onQueryChanged("") }
        )
    }
}
