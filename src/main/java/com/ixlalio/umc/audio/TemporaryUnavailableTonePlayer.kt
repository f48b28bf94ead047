/*
 * Contract for playing a tone resource, then stopping and freeing it and its audio lease.
 */
package com.ixlalio.umc.audio

interface TemporaryUnavailableTonePlayer {
  fun play(toneResourceId: Int)
  fun stop(releaseAudioLease: Boolean = true)
  fun releaseAudioLease()
  fun release()
}
