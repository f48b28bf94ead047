package com.ixlalio.umc.media_player

import android.support.v4.media.session.MediaSessionCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Media3 session service that plays voicemails for Android Auto: the car screens connect a
 * MediaController to it, and the legacy token lets the car host show the playback.
 */
class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        val session = MediaSession.Builder(this, player).build()
        mediaSession = session
        legacyToken = session.sessionCompatToken
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        legacyToken = null
        super.onDestroy()
    }

    companion object {
        /** Token of the running session, or null while the service is not created. */
        var legacyToken: MediaSessionCompat.Token? = null
            private set
    }
}
