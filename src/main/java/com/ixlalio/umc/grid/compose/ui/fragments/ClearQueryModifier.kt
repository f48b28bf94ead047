/*
 * Wraps a modifier so that a tap calls the query callback with an empty string, applying the
 * enabled flag, click label and role given at construction.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class ClearQueryModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onQueryChanged: (String) -> Unit
) {
    // Clickable without ripple indication that empties the search query.
    @Composable
    fun invoke(composed: Modifier): Modifier {
        // remember keeps one interaction source across recompositions, so press state is not lost
        // when the composable redraws.
        val interactionSource = remember { MutableInteractionSource() }
        // Setting indication to null shows no press feedback; when enabled is false, taps are
        // ignored and the query stays as it is.
        return composed.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = {
                onQueryChanged("")
            })
    }
}
