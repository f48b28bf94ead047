/*
 * Result of one voicemail's transcript check, its time and the backend's state.
 */
package com.ixlalio.umc.grid.compose.data.repository

data class TranscriptValidationEntry(
    val voicemailId: Int,
    val hasTranscript: Boolean,
    val checkedAtMillis: Long,
    val backendHadTranscriptAtCheck: Boolean
)
