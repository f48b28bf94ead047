/*
 * No-argument action forwarding to an optional voice input callback; a null callback makes it do
 * nothing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

class VoiceInputAction(
    private val onVoiceInputClick: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        onVoiceInputClick?.invoke()
    }
}
