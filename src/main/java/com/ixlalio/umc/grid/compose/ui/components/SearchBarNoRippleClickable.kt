/*
 * Builds a clickable modifier with no ripple indication whose click clears the search query, hides
 * the keyboard and clears focus through SearchBarClearAction. It works directly on the Composer.
 * It opens a replace group, reads or creates a remembered MutableInteractionSource, attaches the
 * click, and then closes the group.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role

class SearchBarNoRippleClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val onQueryChange: (String) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager
) : (Modifier, Composer, Int) -> Modifier {
    @Suppress("ktlint:standard:function-naming")
    override fun invoke(
        composed: Modifier,
        composer: Composer,
        changed: Int
    ): Modifier {
        // Each start must be matched by endReplaceGroup before returning, or the composer's group
        // structure is left unbalanced.
        composer.startReplaceGroup(78257788)
        // Remembers the interaction source across recompositions.
        var interactionSource = composer.rememberedValue()
        // On first composition the slot holds Composer.Empty, so a new source is created and
        // stored; later passes reuse the stored one.
        if (interactionSource === Composer.Empty) {
            interactionSource = MutableInteractionSource()
            composer.updateRememberedValue(interactionSource)
        }
        val modifier = composed.clickable(
                interactionSource = interactionSource as MutableInteractionSource,
                indication = null,
                enabled = enabled,
                onClickLabel = onClickLabel,
                role = role,
                onClick = SearchBarClearAction(onQueryChange, keyboardController, focusManager)
            )
        composer.endReplaceGroup()
        return modifier
    }
}
