/*
 * Plays one non-looping tone from a raw resource as voice-communication signalling, inside a
 * post-call tone audio lease taken from SoftphoneWrapper. play first tears down any earlier player
 * and lease, then acquires a new lease and registers and starts a new MediaPlayer. Completion,
 * error and a failed start all go through releaseIfCurrent. It frees the player and the lease only
 * if that player is still the registered one. playerLock guards mediaPlayer and the lease flag,
 * while the SoftphoneWrapper calls and MediaPlayer teardown run outside it.
 */
package com.ixlalio.umc.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.utils.common.Logger

class MediaPlayerTemporaryUnavailableTonePlayer(private val context: Context) : TemporaryUnavailableTonePlayer {
  private val playerLock = Any()
  private var mediaPlayer: MediaPlayer? = null
  /**
   * True only while this instance owns an acquired lease; it is cleared under the lock before
   * release is called, so each lease is released at most once.
   */
  private var holdsCommunicationAudioLease = false

  override fun play(toneResourceId: Int) {
    stop()
    releaseAudioLease()
    acquireCommunicationAudioLease()

    val audioAttributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    val player = MediaPlayer.create(context, toneResourceId, audioAttributes, AudioManager.AUDIO_SESSION_ID_GENERATE)
    // MediaPlayer.create returns null when the resource can't be prepared; no listener will run
    // then, so the lease is handed back here.
    if (player == null) {
      Logger.e("Could not create temporary unavailable tone player")
      releaseCommunicationAudioLease()
      return
    }

    player.isLooping = false
    player.setOnCompletionListener { completedPlayer ->
      releaseIfCurrent(completedPlayer)
    }
    player.setOnErrorListener { failedPlayer, what, extra ->
      Logger.e("Temporary unavailable tone playback failed: what=$what, extra=$extra")
      releaseIfCurrent(failedPlayer)
      true
    }

    // The player is registered before start(), so a completion or error callback that arrives at
    // once finds it current and cleans it up.
    synchronized(playerLock) {
      mediaPlayer = player
    }

    try {
      player.start()
    } catch (e: IllegalStateException) {
      Logger.e("Could not start temporary unavailable tone", e)
      releaseIfCurrent(player)
    }
  }

  /**
   * Swapping the player out under the lock means only one caller stops and releases it; passing
   * false ends playback but keeps the lease.
   */
  override fun stop(releaseAudioLease: Boolean) {
    val player: MediaPlayer?
    synchronized(playerLock) {
      player = mediaPlayer
      mediaPlayer = null
    }

    if (player == null) {
      if (releaseAudioLease) {
        releaseCommunicationAudioLease()
      }
      return
    }

    try {
      player.stop()
    } catch (e: IllegalStateException) {
      Logger.w("Temporary unavailable tone was already stopped")
    } finally {
      // The nested finally blocks make release run even if stop threw, and the lease release run
      // even if release throws.
      try {
        player.release()
      } finally {
        if (releaseAudioLease) {
          releaseCommunicationAudioLease()
        }
      }
    }
  }

  override fun releaseAudioLease() {
    releaseCommunicationAudioLease()
  }

  override fun release() {
    stop()
    releaseAudioLease()
  }

  private fun releaseIfCurrent(player: MediaPlayer) {
    val shouldRelease = synchronized(playerLock) {
      // Identity comparison stops a late callback from a player already replaced by a newer play()
      // from tearing down the newer player or its lease.
      if (mediaPlayer === player) {
        mediaPlayer = null
        true
      } else {
        false
      }
    }
    if (shouldRelease) {
      try {
        player.release()
      } finally {
        releaseCommunicationAudioLease()
      }
    }
  }

  private fun acquireCommunicationAudioLease() {
    // A false result is stored too, so later releases skip SoftphoneWrapper entirely.
    val acquired = SoftphoneWrapper.acquirePostCallToneAudioLease()
    synchronized(playerLock) {
      holdsCommunicationAudioLease = acquired
    }
  }

  private fun releaseCommunicationAudioLease() {
    val shouldRelease = synchronized(playerLock) {
      val wasHeld = holdsCommunicationAudioLease
      if (wasHeld) {
        holdsCommunicationAudioLease = false
      }
      wasHeld
    }
    if (shouldRelease) {
      SoftphoneWrapper.releasePostCallToneAudioLease()
    }
  }
}
