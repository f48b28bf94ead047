/*
 * Immutable snapshot of a call's id, failure code, displayed and dialed details, and message text.
 */
package com.ixlalio.umc.grid.compose.data

data class TemporaryUnavailableCallUiState(
    val callId: String,
    val sipCode: Int,
    val displayedName: String,
    val displayedNumber: String,
    val dialedNumber: String,
    val message: String
)
