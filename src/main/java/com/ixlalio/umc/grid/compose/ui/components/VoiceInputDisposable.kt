/*
 * Destroys the speech recognizer when the disposable effect leaves composition; a null recognizer
 * is skipped.
 */
package com.ixlalio.umc.grid.compose.ui.components

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult

class VoiceInputDisposable(
    private val speechRecognizer: SpeechRecognizer?
) : DisposableEffectResult {
    override fun dispose() {
                speechRecognizer?.destroy()
    }
}
