package com.ixlalio.umc.grid.compose.viewmodel.recent

/**
 * SHOMI-Berechtigungs-Matrix.
 */
data class ShomiPermissions(
    val enabled: Boolean,
    val canStartRecording: Boolean,
    val canListenRecordings: Boolean,
    val canShowTranscription: Boolean,
)
