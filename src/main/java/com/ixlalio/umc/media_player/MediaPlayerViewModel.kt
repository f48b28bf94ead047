/*
 * Plays one audio source at a time through a single Android MediaPlayer and publishes whether it
 * plays, its position and its length as a StateFlow. Every load goes through start: loading from a
 * URI string, from an open file, or through a voicemail download that ends in a URI load. start
 * first tears down the previous player with stop, then builds, prepares and starts a new one.
 * While audio plays, a polling coroutine republishes the state; togglePlayPause, seekTo and the
 * completion listener publish it directly. All of these share mediaPlayer and progressJob.
 */
package com.ixlalio.umc.media_player

import android.app.Application
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.grid.portal.PortalRepository
import java.io.FileInputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays one voicemail or call recording at a time for the screens of the activity. Loading a new
 * audio source replaces the one playing; the state is published in [uiState].
 */
class MediaPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val tag = MediaPlayerViewModel::class.java.simpleName

    /**
     * Null while nothing is loaded; togglePlayPause, seekTo and publishState return early then, so
     * calls before a load or after stop do nothing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null

    private val _uiState = MutableStateFlow(PlaybackUiState())
    val uiState: StateFlow<PlaybackUiState> = _uiState.asStateFlow()

    /**
     * Plays the audio at the given URI string (a local file URI once downloaded).
     */
    fun loadAudioFromUrl(url: String) {
        // Runs in the view model scope, which uses the main dispatcher, so start drives the player
        // from the main thread.
        viewModelScope.launch {
            start { setDataSource(getApplication<Application>(), Uri.parse(url)) }
        }
    }

    /**
     * Plays audio from an open file. The player keeps its own copy of the descriptor, so the
     * caller may close the stream afterwards.
     */
    fun prepare(inputStream: FileInputStream) {
        // Unlike loadAudioFromUrl, this runs start directly on the caller's thread.
        start { setDataSource(inputStream.fd) }
    }

    /**
     * Downloads a portal voicemail unless it is stored already, then plays it.
     */
    fun downloadVoicemail(id: String, context: Context, repo: PortalRepository) {
        VoicemailDownloadTask(context, id, this, repo).download()
    }

    fun togglePlayPause() {
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            player.pause()
        } else {
            player.start()
            // Resuming restarts the polling loop, which ended when playback paused.
            startProgressUpdates()
        }
        publishState()
    }

    fun seekTo(position: Long) {
        val player = mediaPlayer ?: return
        player.seekTo(position.toInt())
        publishState()
    }

    fun stop() {
        progressJob?.cancel()
        progressJob = null
        mediaPlayer?.let {
            try {
                if (it.isPlaying) it.stop()
            } catch (e: IllegalStateException) {
                Log.w(tag, "stop: ${e.message}")
            }
            it.release()
        }
        mediaPlayer = null
        // Resets to the empty state, so the screens show no position or length.
        _uiState.value = PlaybackUiState()
    }

    override fun onCleared() {
        stop()
        super.onCleared()
    }

    private fun start(setSource: MediaPlayer.() -> Unit) {
        // Releases any previous player first, so two sources never play at once.
        stop()
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setSource()
            // On completion the polling job is cancelled and the position rewinds to 0, leaving a
            // paused player that togglePlayPause can start again.
            player.setOnCompletionListener {
                progressJob?.cancel()
                it.seekTo(0)
                publishState()
            }
            // prepare blocks until the source is ready. The player is stored only after it has
            // started, so a source that throws leaves mediaPlayer null, because stop already
            // cleared it.
            player.prepare()
            player.start()
            mediaPlayer = player
            startProgressUpdates()
            publishState()
        } catch (e: Exception) {
            Log.e(tag, "Audio could not be played", e)
            player.release()
            _uiState.value = PlaybackUiState()
        }
    }

    private fun startProgressUpdates() {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            // Publishes every PROGRESS_INTERVAL_MS (200 ms) while playing; once playback pauses or
            // ends, the loop exits and a final publish records the stopped state.
            while (isActive && mediaPlayer?.isPlaying == true) {
                publishState()
                delay(PROGRESS_INTERVAL_MS)
            }
            publishState()
        }
    }

    private fun publishState() {
        val player = mediaPlayer ?: return
        _uiState.value = PlaybackUiState(
            isPlaying = player.isPlaying,
            position = player.currentPosition.toLong(),
            duration = player.duration.coerceAtLeast(0).toLong(),
        )
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 200L
    }
}
