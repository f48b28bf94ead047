/*
 * Holds a voice input state, a support flag and a start callback.
 */
package com.ixlalio.umc.grid.compose.ui.components

data class VoiceInputManager(
    val state: VoiceInputState,
    val isSupported: Boolean,
    val startVoiceInput: () -> Unit
)
