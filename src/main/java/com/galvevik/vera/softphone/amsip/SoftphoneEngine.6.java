package com.galvevik.vera.softphone.amsip;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import com.galvevik.vera.softphone.R;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{
    /**
     * Alert pattern in milliseconds. Even entries are 440 Hz tone and odd entries are silence.
     */
    static final long[] sTonAlertPattern;
    static final long[] sVibratorNotifPattern;
    static final long[] sVibratorRingPattern;
    static final long[] sVibratorNotifSortPattern;

    private AudioTrack fToneAlertAudioTrack;
    private Handler fToneAlertAudioTrackControl;
    private int fLastRingStreamType;
    private Handler fDiscretBluetoothRinger;

    static final String tag;

    private enum sGSMCommStatus
    {
        eGSMUnkown,
        eGSMIdle,
        eGSMRinging,
        eGSMBlabla
    }

    private AudioManager fAudioManager = null;
    private Vibrator fVibrator = null;
    private SoftphoneTerminal fTerminalLst = null;
    private Ringtone fPlayer_ringtone = null;
    private String fCustomRingtoneUriString = null;
    /**
     * -1 when not ringing, otherwise the pMode in use.
     */
    private int fRingerPlaybackMode = -1;
    private boolean fInRing;
    private boolean fInVibrate = false;
    private boolean fRingerMuted = false;


    private Context fContext = null;
    private AudioTrack fPlayer_NetworkSearch = null;
    private AudioTrack fPlayer_ringback = null;
    private AudioTrack fPlayer_CallWaiting = null;
    private AudioTrack fPlayer_CallEnd = null;
    private MediaPlayer fPlayer_busy = null;
    private boolean fNeedRingBack;
    private boolean fBluetoothCanRoute = true;

    private SoftphoneTone fToneCallWaiting;
    private SoftphoneTone fToneCallEnd;
    private SoftphoneTone fToneNetworkSearch;
    private SoftphoneTone fToneRingback;
    private long fWaitingNetwork;
    private long fWaitingNetworkDelayAlert;
    private BluetoothAdapter   fBluetoothAdapter = null;
    private boolean            fBluetoothIsPlantronics;
    private boolean fBluetoothDeviceIsConnected = false;
    private boolean            fBluetoothScoOn = false;
    private boolean            fBluetoothStartedOn = false;
    private boolean fBluetoothNeedAnswer = false;
    private boolean fBluetoothNeedDrop = false;

    private boolean fEnableBluetoothButton = true;
    private Handler fToneCallEndHandler;


    private void startRoutingAudioToBluetooth()
    {
        if (fBluetoothAdapter!=null)
        {
            try
            {
                // Routing is attempted only with the adapter enabled and SCO usable outside a
                // call.
                if((fBluetoothAdapter.isEnabled())&&(fAudioManager.isBluetoothScoAvailableOffCall()))
                {
                    Log.i("Audio", "bluetooth: startRoutingAudioToBluetooth");
                    try
                    {
                        // If SCO is already on, it is reused rather than started again.
                        fBluetoothScoOn = fAudioManager.isBluetoothScoOn();
                        if (!fBluetoothScoOn)
                        {
                            fAudioManager.setBluetoothScoOn(true);
                            fAudioManager.startBluetoothSco();
                        }

                        _setBlueToothON(true);
                    }
                    catch (Exception x)
                    {
                        Log.d("Audio","startBluetoothSco() failed. no bluetooth device connected.");
                    }
                }
            }
            catch (SecurityException e)
            {
                Log.e("Audio","SecurityException occured // startRoutingAudioToBluetooth // bluetooth support is not granted...", e);
                fBluetoothScoOn = false;
                _setBlueToothON(false);
                _CleanBluetoothVariables();
            }
            catch (Exception e)
            {
                Log.e("Audio","Exception occured // startRoutingAudioToBluetooth // bluetooth support is broken...", e);
                fBluetoothScoOn = false;
                _setBlueToothON(false);
                _CleanBluetoothVariables();
            }
        }
    }

    private void stopRoutingAudioToBluetooth()
    {
        // Pending answer and drop requests are cancelled on every stop, even when SCO is not on.
        fBluetoothNeedAnswer = false;
        fBluetoothNeedDrop = false;

        if (fBluetoothScoOn)
        {
            fBluetoothScoOn = false;
            Log.i("Audio","bluetooth: setBluetoothOff");

            try
            {
                // SCO is only stopped when the started flag is set. The on state is cleared
                // separately below.
                if (fBluetoothStartedOn)
                {
                    fAudioManager.stopBluetoothSco();
                }

                if (fAudioManager.isBluetoothScoOn())
                {
                    fAudioManager.setBluetoothScoOn(false);
                }
            }
            catch (SecurityException e)
            {
                Log.e("Audio","SecurityException occured // stopRoutingAudioToBluetooth // bluetooth support is not granted...", e);
                _CleanBluetoothVariables();
            }
            catch (Exception e)
            {
                Log.e("Audio","Exception occured // stopRoutingAudioToBluetooth // bluetooth support is broken...", e);
                _CleanBluetoothVariables();
            }
        }

        // Always reports Bluetooth off, even if SCO was never on.
        _setBlueToothON(false);
    }

    /**
     * Recomputes every tone from the state of all sessions on all terminals. A null terminal list
     * stops everything.
     */
    private void _updateTone()
    {
        SoftphoneTerminal pListe = fTerminalLst;

        boolean lNeedRinger = false;
        boolean lInComingCall = false;
        int lNbOnHold = 0;
        int lNbSessions = 0;
        boolean lNeedRingBack = false;
        boolean lNeedEnd = false;
        boolean lInComCall = false;
        boolean lNeedSector = false;
        boolean lFastDuration = false;

        if (pListe==null)
        {
            _stopTonePlay();
            return;
        }

        if(!pListe.isEmpty())
        {
            if(pListe.getNbValidCall() > 0)
                _toneNetworkSearch((fWaitingNetwork == 0) || !_TimerEnd(fWaitingNetworkDelayAlert));
        }

        // Once the network wait alert delay has run out, busy and ringback are stopped and the
        // session scan is skipped. Ringer and end tones keep their last state.
        if((fWaitingNetwork != 0)&&(_TimerEnd(fWaitingNetworkDelayAlert)))
        {
            _tonePlayBusy(true);
            _tonePlayRingBack(true);

            return;
        }

        // Walks every terminal in the fNext chain. Sessions being destroyed are ignored.
        while (pListe!=null)
        {
            if (!pListe.isEmpty())
            {
                for (AmSipCall pCall: pListe)
                {
                    if (pCall.getSessionsRAW()!=null)
                    {
                        for (AmSipCall.AmSipSession pSession : pCall.getSessionsRAW())
                        {
                            if (!pSession.getInDestroy())
                            {
                                AmSipCall.sSessionEvent lSessionEvent = pSession.getSessionEvent();

                                lInComingCall |= (lSessionEvent==AmSipCall.sSessionEvent.eSession_Ringing);
                                lNeedSector |= (lSessionEvent==AmSipCall.sSessionEvent.eSession_Busy)||(lSessionEvent==AmSipCall.sSessionEvent.eSession_Error);
                                lNeedRingBack |= (lSessionEvent==AmSipCall.sSessionEvent.eSession_Alerting)&&(pSession.getNeedRingBacktone());

                                // True for any session past ringing and not destroyed. It selects
                                // ringer mode 1 and skips the native call query.
                                lInComCall |= ((lSessionEvent!= AmSipCall.sSessionEvent.eSession_Ringing)&&(lSessionEvent!= AmSipCall.sSessionEvent.eSession_Destroy));
                                // An end beep is wanted only for sessions that were not ringing
                                // before destruction, so an unanswered incoming call ends
                                // silently.
                                lNeedEnd |= ((lSessionEvent== AmSipCall.sSessionEvent.eSession_Destroy)&&(pSession.getSessionEventPrev()!= AmSipCall.sSessionEvent.eSession_Ringing));
                                // A call answered straight from ringing whose duration is still
                                // under 2 gets a begin-talk tone.
                                lFastDuration |= ((pSession.getSessionEventPrev()== AmSipCall.sSessionEvent.eSession_Ringing)&&(lSessionEvent== AmSipCall.sSessionEvent.eSession_Active)&&(pSession.getDuration()<2));

                                if (lSessionEvent== AmSipCall.sSessionEvent.eSession_Held)
                                    lNbOnHold++;

                                // Counts live sessions so the hold test below can compare them
                                // with the number held.
                                if (lSessionEvent!= AmSipCall.sSessionEvent.eSession_Destroy)
                                    lNbSessions++;
                            }
                        }
                    }
                }
            }

            pListe = pListe.fNext;
        }

        // The mute only covers the current incoming ring. It lifts once nothing is ringing.
        if (!lInComingCall)
            fRingerMuted = false;

        // All remaining sessions are on hold
        if ((lNbOnHold > 0)&&(lNbOnHold == lNbSessions)&&(getToneCallWaitingOnHoldBeepEnabled(false)))
        {
            // Mode 2 plays the on-hold beep. Its quit flag is false, so it runs even with no
            // incoming session.
            _tonePlayRinger(false, 2);
        }
        else
        {
            sGSMCommStatus lCommStatus = null;

            // Native call state is only consulted when no SIP session is in communication.
            // eGSMRinging or eGSMBlabla then also selects mode 1.
            if (!lInComCall)
                lCommStatus = getGSMInCommForSubscriptions();

            if (lCommStatus!=null)
            {
                if ((lCommStatus== sGSMCommStatus.eGSMRinging)||(lCommStatus== sGSMCommStatus.eGSMBlabla))
                    lNeedRinger = true;
            }

            // Stops the ringer when no session rings. Otherwise it uses mode 1 (call waiting) if
            // another call is active and mode 0 (full ringtone) if not.
            _tonePlayRinger(!lInComingCall, ((lInComCall)||(lNeedRinger)) ? 1 : 0);
        }

        _tonePlayBusy(!lNeedSector);

        _tonePlayRingBack(!lNeedRingBack);
        _tonePlayEndCall(!lNeedEnd);

        if (lFastDuration)
            _tonePlayBeginTalk();
    }

    /**
     * Stops every tone and drops the alert track and the Bluetooth alert handler, so the alert
     * loop stops reposting.
     */
    private void _stopTonePlay()
    {
        _tonePlayRinger(true, 0);
        _tonePlayBusy(true);
        _tonePlayRingBack(true);
        _tonePlayEndCall(true);
        _toneNetworkSearch(true);

        if(fToneAlertAudioTrack != null)
        {
            fToneAlertAudioTrack.stop();
            fToneAlertAudioTrack = null;
        }

        fToneAlertAudioTrackControl = null;
        fDiscretBluetoothRinger = null;
    }

    private void _toneAlert()
    {
        long[] lNumSamples = new long[sTonAlertPattern.length];
        int lSampleCount = 0;
        int lDuration = 0;
        int lCount = 0;
        int lPos;
        int i;
        byte[] generatedSnd;

        if (fToneAlertAudioTrack!=null) fToneAlertAudioTrack.stop();

        for (long lPat : sTonAlertPattern)
        {
            lDuration += lPat;
            // Pattern entries are milliseconds, converted to samples at 32 kHz. For example, 250
            // ms gives 250*32000/1000 = 8000 samples.
            lNumSamples[lCount] = lPat*32000/1000;
            lSampleCount += lNumSamples[lCount];
            lCount++;
        }

        double[] sample = new double[lSampleCount];
        int lIndex = 0;

        // 440 Hz bursts on even pattern entries, silence on odd ones (32 kHz)
        for (lPos = 0; lPos < sTonAlertPattern.length; lPos++)
        {
            if(lPos % 2 == 0)
                for (i = 0; i < lNumSamples[lPos]; i++)
                {
                    // One cycle spans 32000/440, about 72.7 samples. The value is scaled to the
                    // full 16-bit range below.
                    sample[lIndex] = Math.sin(i * 2 * Math.PI / (32000.0/440));
                    lIndex++;
                }
            else
                for (i = 0; i < lNumSamples[lPos]; i++)
                {
                    sample[lIndex] = 0;
                    lIndex++;
                }
        }

        // Starts past the end of the buffer. It is then moved to the byte index of each sample
        // that encodes as 0x0000.
        int lLastZero = lSampleCount * 2;
        generatedSnd = new byte[lLastZero];
        int idx = 0;
        for (i = 0; i < lSampleCount; i++)
        {
            final short val = (short) ((sample[i] * 32767));
            // Little-endian 16-bit PCM, low byte first, as ENCODING_PCM_16BIT expects.
            generatedSnd[idx] = (byte) (val & 0x00ff);
            generatedSnd[idx + 1] = (byte) ((val & 0xff00) >>> 8);
            if ((generatedSnd[idx]==0)&&(generatedSnd[idx + 1]==0))
                lLastZero = idx;

            idx += 2;
        }

        // idx becomes the sample count up to and including the last all-zero sample, so the
        // written buffer ends on silence instead of mid-wave. The track is sized to exactly idx*2
        // bytes.
        idx = (lLastZero/2) + 1;

        try
        {
            // While an earlier alert's stop is still pending, no new track is built. The track
            // stopped above is not replaced until that pending stop runs.
            if (fToneAlertAudioTrackControl==null)
            {
                fToneAlertAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 32000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, idx*2, AudioTrack.MODE_STATIC);
                fToneAlertAudioTrack.play();
                fToneAlertAudioTrack.write(generatedSnd, 0, idx * 2);
                fToneAlertAudioTrackControl = new Handler();
                // Stops and drops the track after the whole pattern, lDuration milliseconds, has
                // played.
                fToneAlertAudioTrackControl.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(fToneAlertAudioTrack != null)
                        {
                            fToneAlertAudioTrack.stop();
                            fToneAlertAudioTrack = null;
                        }

                        fToneAlertAudioTrackControl = null;
                    }
                }, lDuration);
            }
        }
        catch (Exception x)
        {
            fToneAlertAudioTrack = null;
            fToneAlertAudioTrackControl = null;
        }
    }

    private void _UpdateRingerStreamType()
    {
        if (fPlayer_ringtone!=null)
        {
            int lActualStreamType = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;

            // With Bluetooth routing started, the ringtone uses the voice-communication usage so
            // it follows the SCO route.
            if (fBluetoothStartedOn) lActualStreamType = AudioAttributes.USAGE_VOICE_COMMUNICATION;

            // fLastRingStreamType holds an AudioAttributes usage. The ringtone is only
            // reconfigured and restarted when that usage changes, and -1 forces it.
            if (lActualStreamType!=fLastRingStreamType)
            {
                fLastRingStreamType = lActualStreamType;

                fPlayer_ringtone.setAudioAttributes((new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(fLastRingStreamType).build());

                fPlayer_ringtone.setLooping(true);
                fPlayer_ringtone.play();
            }
        }
    }

    public final void setCustomRingtoneUriString(String pUriString)
    {
        // Blank or whitespace-only input is stored as null, which selects the default ringtone.
        String lUriString = pUriString;

        if (lUriString!=null)
        {
            lUriString = lUriString.trim();
            if (lUriString.isEmpty()) lUriString = null;
        }

        if (((lUriString!=null)&&(lUriString.equals(fCustomRingtoneUriString)))||((lUriString==null)&&(fCustomRingtoneUriString==null))) return;

        fCustomRingtoneUriString = lUriString;
    }

    private void _stopNormalRingtone()
    {
        if (fPlayer_ringtone!= null)
        {
            try
            {
                fPlayer_ringtone.stop();
            }
            catch(IllegalStateException ex)
            {
                Log.w(tag, "Ringtone was in an invalid state", ex);
            }
            catch(Exception ex)
            {
                Log.e(tag, "Error stopping ringtone", ex);
            }
            finally
            {
                // Cleared even if stop throws, so the next ring builds a fresh Ringtone.
                fPlayer_ringtone = null;
            }
        }

        fLastRingStreamType = -1;
    }

    private void _stopRingerVibration()
    {
        if (fVibrator!= null)
        {
            try
            {
                // Only cancels vibration this engine started.
                if (fInVibrate) fVibrator.cancel();
                fInVibrate = false;
            }
            catch (Exception e){}
        }
    }

    /**
     * pQuit stops the ringtone, call-waiting beep, vibration and Bluetooth alert. pMode 0 is the
     * full ringtone with optional vibration, 1 is call waiting and 2 is the on-hold beep.
     */
    private void _tonePlayRinger(boolean pQuit, int pMode)
    {
        if (pQuit)
        {
            fInRing = false;
            fRingerPlaybackMode = -1;

            _stopNormalRingtone();

            if (fPlayer_CallWaiting != null)
            {
                fPlayer_CallWaiting.stop();
                fPlayer_CallWaiting = null;
            }

            _stopRingerVibration();

            fDiscretBluetoothRinger = null;
        }
        else
        {
            if (!fRingerMuted)
            {
                // Moving from the full ringtone to a call-waiting mode stops ringtone and
                // vibration first. A request for mode 0 while mode 1 or 2 is active is ignored.
                if ((pMode > 0) && (fRingerPlaybackMode == 0))
                {
                    _stopNormalRingtone();
                    _stopRingerVibration();

                    fInRing = false;
                    fRingerPlaybackMode = -1;
                }
                else if ((pMode == 0) && (fRingerPlaybackMode > 0))
                {
                    return;
                }

                if (pMode == 0)
                {
                    fInRing = true;
                    fRingerPlaybackMode = 0;

                    // The ringtone is only built when the ringer is in normal mode or the
                    // Bluetooth button is enabled. An existing one is kept.
                    if ((fPlayer_ringtone == null) && ((fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || (fEnableBluetoothButton)))
                    {
                        try
                        {
                            if (fContext != null)
                            {
                                Uri ringtoneUri = null;
                                if (fCustomRingtoneUriString != null) {
                                    try {
                                        ringtoneUri = Uri.parse(fCustomRingtoneUriString);
                                    } catch (Exception ignored) {}
                                }
                                // An absent or unparsable custom URI falls back to the default
                                // ringtone.
                                if (ringtoneUri == null) {
                                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                                }
                                fPlayer_ringtone = RingtoneManager.getRingtone(fContext, ringtoneUri);
                            }

                            if (fPlayer_ringtone != null)
                            {
                                fLastRingStreamType = -1;
                                _UpdateRingerStreamType();
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure building the ringtone stops every tone, not only the
                            // ringer.
                            _stopTonePlay();
                        }
                    }

                    int vibrateWhenRinging = 0;
                    if (fContext != null)
                    {
                        if (fContext.getApplicationContext() != null)
                            vibrateWhenRinging = Settings.System.getInt(fContext.getApplicationContext().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
                        else
                            vibrateWhenRinging = Settings.System.getInt(fContext.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
                    }

                    if (((fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || (vibrateWhenRinging != 0)) && (fVibrator != null))
                    {
                        try
                        {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build();
                            Log.i("Softphone Engine","Vibrating with WaveForm + audioAttributes");
                            // Repeat index 0 loops the ring pattern until _stopRingerVibration
                            // cancels it.
                            fVibrator.vibrate(VibrationEffect.createWaveform(sVibratorRingPattern, 0), audioAttributes);

                            fInVibrate = true;
                        }
                        catch (Exception e)
                        {
                            Log.e("Softphone Engine",e.getMessage());
                            fInVibrate = false;
                        }
                    }
                }
                else
                {
                    // Modes 1 and 2 start their beep and vibration once per ring. Later calls with
                    // fInRing set do nothing here.
                    if (!fInRing)
                    {
                        fInRing = true;
                        fRingerPlaybackMode = pMode;

                        if ((pMode == 1) && (getToneCallWaitingVibratorEnabled(false)))
                        {
                            if (fVibrator != null)
                            {
                                try
                                {
                                    // Repeat index -1 plays the vibration pattern once.
                                    fVibrator.vibrate(sVibratorNotifSortPattern, -1);
                                } catch (Exception e){}
                            }
                        }

                        if (getToneExtraEnabled())
                        {
                            if ((pMode == 2) || (getToneCallWaitingBeepEnabled(false)))
                            {
                                fPlayer_CallWaiting = fToneCallWaiting.generateAudioTrack(AudioManager.STREAM_VOICE_CALL, -1, true);
                            }
                        }
                    }
                }

                if (fEnableBluetoothButton)
                {
                    setVolumeControlToApp(true);

                    // Covers ringing over a Bluetooth stream with no ringtone, the ringer in
                    // vibrate mode and no call-waiting track. In that case a short tone is sent to
                    // the headset instead.
                    if	((getInBluetoothStream()) &&
                         (pMode < 2) &&
                         (fPlayer_ringtone == null) &&
                         (fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) &&
                         (fPlayer_CallWaiting == null))
                    {
                        if (fDiscretBluetoothRinger==null)
                        {
                            fDiscretBluetoothRinger = new Handler();

                            fDiscretBluetoothRinger.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Repeats the alert every 5000 ms while ringing. Clearing
                                    // fDiscretBluetoothRinger stops the reposting.
                                    if (fInRing)
                                    {
                                        _toneAlert();

                                        if (fDiscretBluetoothRinger!=null)
                                        {
                                            fDiscretBluetoothRinger.postDelayed(this, 5000);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private void _tonePlayBusy(boolean pQuit)
    {
        if (pQuit)
        {
            if (fPlayer_busy != null)
            {
                fPlayer_busy.stop();
                fPlayer_busy.release();
                fPlayer_busy = null;
            }
        }
        else
        {
            if ((fPlayer_busy==null)&&(fContext!=null))
                try (AssetFileDescriptor afd = fContext.getResources().openRawResourceFd(R.raw.busy))
                {
                    AudioManager lAudioManager = (AudioManager)fContext.getSystemService(Context.AUDIO_SERVICE);

                    // The busy tone is skipped when the voice-call stream volume is zero. The
                    // descriptor is closed when the try block ends.
                    if (lAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)!=0)
                    {
                        fPlayer_busy = new MediaPlayer();
                        fPlayer_busy.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        fPlayer_busy.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        fPlayer_busy.setLooping(true);
                        fPlayer_busy.prepare();
                        fPlayer_busy.start();
                    }
                }
                catch (Exception x) {}
        }
    }

    private void _tonePlayReferToNewTerminal()
    {
        if (fVibrator != null)
        {
            try
            {
                fVibrator.vibrate(sVibratorNotifPattern, -1);
            }
            catch (Exception e){}
        }
    }

    private void _toneNetworkSearch(boolean pQuit)
    {
        if (pQuit)
        {
            if (fPlayer_NetworkSearch != null)
            {
                fPlayer_NetworkSearch.stop();
                fPlayer_NetworkSearch.release();
            }
            fPlayer_NetworkSearch = null;
        }
        else
        {
            if (fPlayer_NetworkSearch==null)
                if ((fContext!=null)&&(fToneNetworkSearch!=null))
                    fPlayer_NetworkSearch = fToneNetworkSearch.generateAudioTrack(AudioManager.STREAM_VOICE_CALL,-1,true);
        }
    }

    private void _tonePlayRingBack(boolean pQuit)
    {
        if (pQuit)
        {
            if (fPlayer_ringback != null)
            {
                fPlayer_ringback.stop();
                fPlayer_ringback.release();
            }
            fPlayer_ringback = null;
            fNeedRingBack = false;
        }
        else
        {
            if (fPlayer_ringback==null)
                if ((fContext!=null)&&(fToneRingback!=null))
                    fPlayer_ringback = fToneRingback.generateAudioTrack(AudioManager.STREAM_VOICE_CALL,-1,true);

            // Set even when no ringback track could be built.
            fNeedRingBack = true;
        }
    }

    private void _tonePlayEndCall(boolean pQuit)
    {
        // A stop request is ignored here. The end-call track releases itself after the tone's
        // duration.
        if (!pQuit)
        {
            if ((fPlayer_CallEnd == null) && (fContext != null) && (fToneCallEnd != null) && (getToneCallEndBeepEnabled(false)))
            {
                fPlayer_CallEnd = fToneCallEnd.generateAudioTrack(AudioManager.STREAM_VOICE_CALL, 0, true);

                fToneCallEndHandler = new Handler();
                fToneCallEndHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (fPlayer_CallEnd != null) fPlayer_CallEnd.release();
                        fPlayer_CallEnd = null;
                        fToneCallEndHandler = null;
                    }
                }, fToneCallEnd.getDuration());
            }
        }
    }

    private void setVolumeControlToApp(boolean pOn)
    {
        try
        {
            BluetoothDeviceUpdateConnectedState();

            // Turning off or using the speaker drops SCO. Otherwise SCO is opened when a device is
            // connected and routing is allowed, and dropped when it is not.
            if (! pOn || getSpeakerEnabled())
            {
                if (fBluetoothDeviceIsConnected && fBluetoothStartedOn)
                    stopRoutingAudioToBluetooth();
            }
            else
            {
                if (!getSpeakerEnabled())
                {
                    if (fBluetoothDeviceIsConnected && fBluetoothCanRoute)
                    {
                        // Plantronics headsets: do not open SCO while ringing
                        if (!fBluetoothStartedOn && !(fBluetoothIsPlantronics && fInRing))
                            startRoutingAudioToBluetooth();
                    }
                    else if (fBluetoothStartedOn)
                        stopRoutingAudioToBluetooth();
                }
            }
        }
        catch (Exception e){}

        try
        {
            if (fAudioManager != null)
            {
                int lMode = AudioManager.MODE_NORMAL;
                // While ringing, the audio mode stays MODE_NORMAL. Communication mode is only set
                // outside ringing.
                if ((pOn) && (!fInRing)) lMode = AudioManager.MODE_IN_COMMUNICATION;

                if (fAudioManager.getMode() != lMode)
                {
                    Log.i("Audio","set audio mode "+lMode);
                    fAudioManager.setMode(lMode);
                }
            }

            // Volume keys are only re-bound outside ringing and only when the context is an
            // Activity.
            if ((!fInRing)&&(fContext != null)&&(fContext instanceof Activity))
            {
                if (pOn) ((Activity) fContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                else ((Activity) fContext).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }
        }
        catch (Exception e){}
    }
}
