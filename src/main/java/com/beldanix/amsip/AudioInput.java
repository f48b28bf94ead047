/*
 * Captures mono 16-bit PCM audio through an Android AudioRecord and can attach the platform echo
 * canceler and gain control to the recorder's session. The recorder is opened in the constructor,
 * or lazily by read_bytes if that first attempt fails or beready was false. Static flags drive
 * behaviour: beready gates all recording, muted silences returned data, and the wantUse flags
 * request the OS effects. useAEC and useAGC report whether the effects ended up enabled. Each
 * recorder goes through the same steps: create the AudioRecord, initFilters, startRecord, repeated
 * read_bytes calls, and finally stop, which releases the recorder and then its effects.
 */
package com.beldanix.amsip;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Process;

public class AudioInput {
    /**
     * This value is read each time a recorder is created, so a change applies only to the next
     * recorder.
     */
    public static int mAudiomanager_audio_source =
            7; // 1 = MediaRecorder.AudioSource.MIC;  7 = VOICE_COMMUNICATION
    public static boolean muted = false;
    public static boolean wantUse_OS_AEC = true;
    public static boolean wantUse_OS_AGC = false;
    /**
     * These flags are static and shared by all instances; they hold whatever the last initFilters
     * or releaseFilters call on any instance left.
     */
    private static boolean useAEC;
    private static boolean useAGC;

    AutomaticGainControl agcLocal;
    AcousticEchoCanceler aecLocal;

    // when false, no recording is done and any open recorder is stopped
    public static boolean beready =
            false;
    /**
     * The rate is kept so read_bytes can re-create the recorder with the same rate after a failure
     * or a stop.
     */
    private int mRate;

    public static boolean isEACEnabled() {
        return useAEC;
    }

    public static boolean isAGCEnabled() {
        return useAGC;
    }

    /**
     * Both flags are cleared first, so a missing recorder leaves them false. Each effect is
     * created on the recorder's session id and switched on only if it is off and wanted. Its flag
     * is set from getEnabled() afterwards, so an effect the platform already enabled counts as in
     * use even when not wanted.
     */
    private static void initFilters(AudioInput instance) {
        AudioRecord instanceToUse = null;
        if (instance != null) {
            instanceToUse = instance.recordLocal;
        }

        useAEC = false;
        useAGC = false;
        if (instanceToUse == null) {
            return;
        }

        AutomaticGainControl localAgcLocal = null;
        AcousticEchoCanceler localAecLocal = null;

        // The AGC and AEC blocks catch exceptions separately, so a failure setting up AGC still
        // lets AEC be attempted; the exception itself is discarded.
        try {
            if (AutomaticGainControl.isAvailable()) {
                int session_id = instanceToUse.getAudioSessionId();
                localAgcLocal = AutomaticGainControl.create(session_id);
                if (localAgcLocal != null) {
                    AmsipLog.i(
                            "AudioInput",
                            "AudioRecord with AGC created / session id = " + session_id);
                    if (!localAgcLocal.getEnabled()) {
                        AmsipLog.i(
                                "AudioInput",
                                "AudioRecord with AGC not enabled and want it="
                                        + AudioInput.wantUse_OS_AGC);
                        if (AudioInput.wantUse_OS_AGC) {
                            localAgcLocal.setEnabled(true);
                        }
                    }

                    if (localAgcLocal.getEnabled()) {
                        AmsipLog.i(
                                "AudioInput",
                                "AudioRecord with AGC enabled and want it="
                                        + AudioInput.wantUse_OS_AGC);
                        useAGC = true;
                    } else {
                        if (AudioInput.wantUse_OS_AGC) {
                            AmsipLog.w("AudioInput", "AudioRecord with AGC not enabled");
                        }
                    }
                }
            } else {
                AmsipLog.w("AudioInput", "AudioRecord with AGC is not Available");
            }
        } catch (Exception e) {
        }

        try {
            if (AcousticEchoCanceler.isAvailable()) {
                int session_id = instanceToUse.getAudioSessionId();
                localAecLocal = AcousticEchoCanceler.create(session_id);
                if (localAecLocal != null) {
                    AmsipLog.i(
                            "AudioInput",
                            "AudioRecord with AEC created / session id = " + session_id);
                    if (!localAecLocal.getEnabled()) {
                        AmsipLog.i(
                                "AudioInput",
                                "AudioRecord with AEC not enabled and want it="
                                        + AudioInput.wantUse_OS_AEC);
                        if (AudioInput.wantUse_OS_AEC) {
                            localAecLocal.setEnabled(true);
                        }
                    }

                    if (localAecLocal.getEnabled()) {
                        AmsipLog.i(
                                "AudioInput",
                                "AudioRecord with AEC enabled and hasControl="
                                        + localAecLocal.hasControl()
                                        + " and want it="
                                        + AudioInput.wantUse_OS_AEC);
                        useAEC = true;
                    } else {
                        if (AudioInput.wantUse_OS_AEC) {
                            AmsipLog.w("AudioInput", "AudioRecord with AEC not enabled");
                        }
                    }
                }
            } else {
                AmsipLog.w("AudioInput", "AudioRecord with AEC is not Available");
            }
        } catch (Exception e) {
        }

        // The effect objects are stored even when null, replacing any earlier ones, so that
        // releaseFilters can later release exactly what this call created.
        instance.agcLocal = localAgcLocal;
        instance.aecLocal = localAecLocal;
    }

    /**
     * The fields are nulled after release, so a second call does nothing. The shared flags are
     * reset even when instance is null.
     */
    private static void releaseFilters(AudioInput instance) {
        if (instance != null) {
            if (instance.agcLocal != null) {
                instance.agcLocal.release();
            }
            instance.agcLocal = null;

            if (instance.aecLocal != null) {
                instance.aecLocal.release();
            }
            instance.aecLocal = null;
        }
        useAGC = false;
        useAEC = false;
    }

    private AudioRecord recordLocal;

    /**
     * If startRecording throws, the recorder and its effects are torn down and recordLocal becomes
     * null, so the next read_bytes builds a fresh recorder.
     */
    private void startRecord() {
        if (recordLocal != null) {
            try {
                recordLocal.startRecording();
            } catch (Exception e) {
                try {
                    recordLocal.stop();
                } catch (Exception e2) {
                    AmsipLog.e("AudioInput", "record.stop() // exception2" + e2);
                }
                recordLocal.release();
                recordLocal = null;
                releaseFilters(this);
                return;
            }
        }
    }

    /**
     * mRate is stored before the beready check, so an instance built while beready is false can
     * still open at the right rate when read_bytes runs later. The urgent-audio priority applies
     * to the calling thread.
     */
    public AudioInput(int rate)
    {
        mRate = rate;

        if (beready == false) return;
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int buffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer never goes below 2048 bytes. For example, a reported minimum of 1280 becomes
        // 2048, and a negative error code from getMinBufferSize also becomes 2048.
        if (buffer < 2048) buffer = 2048;
        AmsipLog.i("AudioInput",
                "(" + Process.myTid() + ") AudioRecord will use buffer = " + buffer);
        AmsipLog.i("AudioInput", "(" + Process.myTid() + ") AudioRecord will use rate = " + rate);

        // An IllegalArgumentException leaves recordLocal null. This is not fatal, because
        // read_bytes retries creation on its next call.
        try {
            recordLocal = new AudioRecord(mAudiomanager_audio_source, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
        } catch (IllegalArgumentException e) {
        }
        ;

        if (recordLocal != null) initFilters(this);

        // The platform may use a different source than the one requested. This is only logged, and
        // the recorder is used anyway.
        if (recordLocal != null
                && mAudiomanager_audio_source != recordLocal.getAudioSource()) {
            AmsipLog.w(
                    "AudioInput",
                    "("
                            + Process.myTid()
                            + ") AudioRecord is using "
                            + recordLocal.getAudioSource()
                            + " audio source instead of "
                            + mAudiomanager_audio_source);
        }

        if (recordLocal == null) {
            AmsipLog.w(
                    "AudioInput",
                    "(" + Process.myTid() + ") AudioRecord not yet available, retry later");
        } else {
            startRecord();
        }
    }

    /**
     * The AudioRecord is released even when its stop() throws. The return value is 0 in every
     * case.
     */
    public int stop() {
        if (recordLocal != null) {
            try {
                recordLocal.stop();
            } catch (Exception e) {
                AmsipLog.e("AudioInput", "[stop/new trycatch] record.stop() // exception " + e);
            }
            recordLocal.release();
            recordLocal = null;
            releaseFilters(this);
        }
        return 0;
    }

    /**
     * Returns the count reported by AudioRecord.read, which may be a negative error code, or 0
     * when there is no recorder or beready is false.
     */
    int read_bytes(byte[] buffer, int lengthInBytes) {
        // Clearing beready closes an open recorder on the next read, and setting it again lets a
        // later read open a new one.
        if (beready == false) {
            if (recordLocal != null) {
                AmsipLog.i("AudioInput", "(" + Process.myTid() + ") AudioRecord is now unused: stop");
                stop();
            }
            return 0;
        }

        // Lazy creation repeats the constructor's setup: same source, the stored rate, a buffer of
        // at least 2048 bytes, then effects and start.
        if (recordLocal == null) {
            int buffer_local = AudioRecord.getMinBufferSize(mRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (buffer_local < 2048) buffer_local = 2048;
            AmsipLog.i(
                    "AudioInput",
                    "(" + Process.myTid() + ") AudioRecord will use buffer = " + buffer_local);
            try {
                recordLocal = new AudioRecord(mAudiomanager_audio_source, mRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        buffer_local);
            } catch (IllegalArgumentException e) {
            }
            ;
            if (recordLocal != null) initFilters(this);

            if (recordLocal != null
                    && mAudiomanager_audio_source != recordLocal.getAudioSource()) {
                AmsipLog.w(
                        "AudioInput",
                        "("
                                + Process.myTid()
                                + ") AudioRecord is using "
                                + recordLocal.getAudioSource()
                                + " audio source instead of "
                                + mAudiomanager_audio_source);
            }

            if (recordLocal != null) {
                AmsipLog.w(
                        "AudioInput", "(" + Process.myTid() + ") AudioRecord finally available!");
                startRecord();
            }
        }

        if (recordLocal != null) {
            // The read blocks until lengthInBytes bytes arrive or an error occurs.
            int br = recordLocal.read(buffer, 0, lengthInBytes);
            // On ERROR_INVALID_OPERATION the recorder is released so the next call rebuilds it.
            // The negative code is still returned to the caller below.
            if (br == AudioRecord.ERROR_INVALID_OPERATION) {
                stop();
            }

            // code for muted call
            if (muted) {
                // The whole requested length is zeroed regardless of br, so a muted caller sees
                // silence while the recorder keeps being drained.
                for (int i = 0; i < lengthInBytes; i++) buffer[i] = 0;
            }

            // This also fires for negative error codes, since they are always smaller than the
            // requested length.
            if (br < lengthInBytes) {
                AmsipLog.w(
                        "AudioInput",
                        "("
                                + Process.myTid()
                                + ") AudioRecord return smaller data than expected!"
                                + br
                                + " asked:"
                                + lengthInBytes);
            }

            return br;
        }
        return 0;
    }
}
