/*
 * Pauses music from other players by requesting transient audio focus and lets it resume by
 * abandoning that focus. The attributes and the focus request are built lazily once and kept in
 * static fields. The same request object is therefore passed to both request and abandon calls.
 * initAudioAttributes must run before initAudioFocus because the request embeds the attributes.
 */
package com.ixlalio.umc.utils.common.managers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.ixlalio.umc.utils.common.Logger;

public class MusicManager {

    private static AudioAttributes audioAttributes = null;
    private static AudioFocusRequest focusRequest = null;

    private static void initAudioAttributes() {
        if (audioAttributes != null) {
            return;
        }

        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    // Listen to audio focus changes, doesn't do anything so far
    private static final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> {};

    private static void initAudioFocus() {
        if (focusRequest != null) {
            return;
        }

        // Transient gain signals to other players that the loss is temporary, and delayed gain
        // lets the system grant focus later instead of refusing outright.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build();
    }

    /**
     * Take or abandon the audio focus so that playing music is paused or resumed.
     *
     * @param mute true to take the focus, false to abandon it
     */
    public static void muteMusic(boolean mute, Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Focus is only taken when music is actually playing, but an unmute request always reaches
        // the abandon call.
        if (mute && !audioManager.isMusicActive()) {
            return;
        }

        initAudioAttributes();
        initAudioFocus();

        if (mute) {
            Logger.d("Take focus as music!");
            audioManager.requestAudioFocus(focusRequest);

        } else {
            Logger.d("Abandon focus as music !");
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }
}
