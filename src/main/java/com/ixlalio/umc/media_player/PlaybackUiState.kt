package com.ixlalio.umc.media_player

/**
 * What the voicemail and recording players show: whether audio plays, and the position and length
 * in milliseconds.
 */
data class PlaybackUiState(
    val isPlaying: Boolean = false,
    val position: Long = 0L,
    val duration: Long = 0L,
)
