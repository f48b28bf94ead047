/*
 * Keeps a shared voice state in step with speech recognizer callbacks and routes the outcome to
 * one of two callbacks. Ready sets LISTENING, while end of speech, error and results each set
 * IDLE. Results pass the first recognized string to onTextRecognized, and failures become a user
 * message for the optional onError.
 */
package com.ixlalio.umc.grid.compose.ui.components

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableState

/**
 * [RecognitionListener] for voice input.
 * - error -> no listening + invoke onError (if provided)
 */
class VoiceInputRecognitionListener internal constructor(
    private val voiceState: MutableState<VoiceInputState>,
    private val onError: ((String) -> Unit)?,
    private val onTextRecognized: (String) -> Unit
) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {
        voiceState.value = VoiceInputState.LISTENING
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        voiceState.value = VoiceInputState.IDLE
    }

    override fun onError(error: Int) {
        voiceState.value = VoiceInputState.IDLE

        // Four error codes get specific text; any other code falls back to a generic message with
        // the number, so a hypothetical code 99 gives "Voice recognition error (99)".
        val message =
            when (error) {
                SpeechRecognizer.ERROR_AUDIO -> "Microphone error. Please try again."
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech detected. Try again."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission is missing."
                SpeechRecognizer.ERROR_NO_MATCH -> "I couldn't understand that. Try saying a longer phrase."
                else -> "Voice recognition error ($error)"
            }

        onError?.invoke(message)
    }

    override fun onResults(results: Bundle?) {
        voiceState.value = VoiceInputState.IDLE

        val matches =
            results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

        // A null bundle, a missing list or an empty list each count as no match and reuse the
        // no-match message.
        if (!matches.isNullOrEmpty()) {
            onTextRecognized(matches[0])
        } else {
            onError?.invoke("I couldn't understand that. Try saying a longer phrase.")
        }
    }

    override fun onPartialResults(partialResults: Bundle?) = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
