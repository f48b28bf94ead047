/*
 * Runs the optional voice-input callback on click, but only when voice input is enabled; a null
 * callback does nothing.
 */
package com.ixlalio.umc.grid.compose.ui.components

class SearchBarVoiceInputAction(
    private val voiceInputEnabled: Boolean,
    private val onVoiceInputClick: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        performAction()
    }

    fun performAction() {
                if (voiceInputEnabled) {
                    onVoiceInputClick?.invoke()
                }
    }
}
