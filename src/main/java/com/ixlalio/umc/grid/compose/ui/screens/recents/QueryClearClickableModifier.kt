/*
 * Turns a Modifier into one that is clickable with no visual indication, where each click sends an
 * empty query through ClearQueryAction. All settings are fixed at construction, so changing them
 * takes a new instance.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/** Clickable without ripple indication that clears the search query. */
class QueryClearClickableModifier(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onQueryChange: (String) -> Unit,
) : @Composable (Modifier) -> Modifier {
    /**
     * The interaction source is remembered at the composition position where invoke runs, so
     * invoke must be called during composition.
     */
    @Composable
    override fun invoke(modifier: Modifier): Modifier =
        modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = ClearQueryAction(onQueryChange),
        )
}
