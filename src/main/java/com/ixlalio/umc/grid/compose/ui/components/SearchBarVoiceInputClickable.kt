/*
 * Builds a clickable modifier with no indication whose click goes to SearchBarVoiceInputAction.
 * The two flags are separate: enabled gates the click itself, and voiceInputEnabled gates the
 * callback inside it. The interaction source is kept in the composer's remembered slot inside a
 * replace group.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

class SearchBarVoiceInputClickable(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val voiceInputEnabled: Boolean,
    private val onVoiceInputClick: (() -> Unit)?
) : (Modifier, Composer, Int) -> Modifier {
    @Suppress("ktlint:standard:function-naming")
    override fun invoke(
        composed: Modifier,
        composer: Composer,
        changed: Int
    ): Modifier {
        composer.startReplaceGroup(78257788)
        // Remembers the interaction source across recompositions.
        var interactionSource = composer.rememberedValue()
        // Composer.Empty means nothing is stored yet, so this branch runs only on the first
        // composition.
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
                onClick = SearchBarVoiceInputAction(voiceInputEnabled, onVoiceInputClick)
            )
        composer.endReplaceGroup()
        return modifier
    }
}
