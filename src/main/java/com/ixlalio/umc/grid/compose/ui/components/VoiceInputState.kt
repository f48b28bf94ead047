/*
 * The three voice input states: idle, listening, or unavailable.
 */
package com.ixlalio.umc.grid.compose.ui.components

enum class VoiceInputState {
    IDLE,
    LISTENING,
    UNAVAILABLE
}
