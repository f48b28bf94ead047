package com.galvevik.vera.softphone.amsip;
import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{
    public interface ISoftphoneSystemListener {
        void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties aSystemProperties);
    }

    static final String sCodecsLstSep =",";
    static final String sCodecsLstDef ="g722"+sCodecsLstSep+"SPEEX"+sCodecsLstSep+"PCMU"+sCodecsLstSep+"PCMA"+sCodecsLstSep+"GSM";
    static final String sCodecByBitRatePound ="g729"+sCodecsLstSep+"iLBC"+sCodecsLstSep+"OPUS";

    static final String sConnectIDSignature ="X-ConnectWithID";

    static final boolean sDefaultEnableAutoStopOnNoINVITE =true;
    static final int sRegisterExpire =60;
    static final int sRegisterExpireMax =120;

    static final int sST4KMode = 1;
    static final int sOPUSMode = 1153;
    static final int sOPUSModeLowBitRate = 273;

    static final String sH264EncoderName ="default";
    static final String sH264DecoderName ="default";

    static final int sInternalAudioRate=32000;

    static final int sDelayCheckQuality=1;

    public static final int RTP_DIRECTION_UNSET =0;
    public static final int RTP_DIRECTION_SEND =1;
    public static final int RTP_DIRECTION_RECV =2;
    public static final int RTP_DIRECTION_SENDRECV =3;
    public static final int RTP_DIRECTION_INACTIVE=4;

    public static final int VIDEO_SIZE_320x240 =0;
    public static final int VIDEO_SIZE_240x160 =1;
    public static final int VIDEO_SIZE_640x480 =2;
    public static final int VIDEO_SIZE_1280x720 =3;

    static final double sTonAlertFreq = 440.0;
    static final int sToneRate = 8000;
    static final int sToneBit =8;
    static final int sDelayHandOver =11;
    static final int sDelayWaitINVITE =4;
    static final boolean sDefaultEnableBluetoothButton=true;
    static final boolean sRejectIncomingSIPCallIfHasGSMInProgress=false;

    private static final int IP_MODE_INVALID=-1;
    private static final int IP_MODE_IPV4=0;
    private static final int IP_MODE_IPV6=1;

    final static int eAmSipMaxAudioCodec=10;
    final static int eAmSipMaxVideoCodec=5;
    static final int sInternalVideoPortDefault=5676;

    /**
     * As with Android vibrator patterns, the first value is a delay and the rest alternate on and
     * off in milliseconds.
     */
    static final long[] sVibratorNotifPattern =new long[]{500,300,300 ,300};
    static final long[] sVibratorNotifSortPattern =new long[]{0 ,200,100,200};
    /**
     * No initial delay, 1400 ms on, 3200 ms off.
     */
    static final long[] sVibratorRingPattern =new long[]{0  ,1400,3200};
    static final long[] sTonAlertPattern =new long[]{300,100,300};

    static final int sDebugLevel=5 ; // default
    static protected int sDebugLevelDyn =         sDebugLevel ;

    /**
     * This field is static, so every engine instance shares one task.
     */
    protected volatile static AmsipTask fAmSipTask=null;

    /**
     * The order of these steps matters. Defaults and tones are set before setContext, and
     * fReadyToRun is still false there, so no Bluetooth setup happens during construction.
     */
    public SoftphoneEngine(final String aAppName,final String aAppVersion,final String aAgentName,Context xc,SoftphoneTerminal.ISoftphoneCallListener aSoftphoneCallBack,ISoftphoneSystemListener aSoftphoneSystemCallBack)
    {
        fAppName =aAppName; fAppVersion =aAppVersion; fAgentName =aAgentName;
        fSoftphoneSystemListener =aSoftphoneSystemCallBack;
        fEnableBluetoothButton=sDefaultEnableBluetoothButton;
        fVideoSize =VIDEO_SIZE_640x480;
        fVideoFPS =15;
        fDebugLevel =-1 ;
        setCustomCodecLst("") ;//Default
        setToneCountry("fr") ;//Default
        setContext(xc);
        setConnectivityAuthorized(true,true,true) ;
        OnCreate(aSoftphoneCallBack);
    }

    static final String tag="SoftphoneEngine";
    final private static int RINGER_PLAYBACK_MODE_NONE=-1;
    private static final int RINGER_PLAYBACK_MODE_NORMAL=0;
    private static final int AF_INET6=10;
    private static final int AF_INET=   2;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_ALL =1 ;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED=0 ;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_1=2 ;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_2=3 ;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_3=4 ;

    private static long fWaitINVITE=0;
    private static   boolean fInitedFirst =false ;
    private static   boolean      fInited=false;
    private static boolean fCheckNetWorkReady=false;
    private static int fNbAmSipTask=0;

    private static   boolean fInStartStop =false;

    private static   boolean fNetworkstarted=false;
    private int fNetworkstartedAsSecure =0;
    private boolean fSIPContactIPAttachedSecure =false;

    private final String fAppName,fAppVersion,fAgentName;

    private int fDebugLevel=-1 ;
    private ConnectivityManager fConnectivityManager =null;
    private AudioManager fAudioManager =null;
    private Vibrator fVibrator =null;
    private SoftphoneTerminal fTerminalLst=null;
    private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;
    private ISoftphoneSystemListener fSoftphoneSystemListener;

    private Ringtone fPlayer_ringtone =null;
    private String fCustomRingtoneUriString=null;
    private boolean fNeedRingBack;
    private int fRingerPlaybackMode=RINGER_PLAYBACK_MODE_NONE ;
    private boolean fInRing =false ;
    private boolean fInVibrate =false;
    private boolean fRingerMuted=false;
    private Context fContext=null;
    private boolean fReadyToRun=false;
    private long fWaitingNetwork,fWaitingNetworkDelayAlert;
    private long fTimerCheckQuality;

    private Handler fDiscretBluetoothRinger=null;
    private SoftphoneTone fToneNetworkSearch,fToneRingback,fToneCallWaiting,fToneCallEnd=null;
    private Handler fToneCallEndHandler;
    private AudioTrack fToneAlertAudioTrack=null;
    private Handler fToneAlertAudioTrackControl;

    private int fLastRingStreamType;
    private AudioTrack          fPlayer_NetworkSearch=null;
    private AudioTrack          fPlayer_ringback=null;
    private AudioTrack fPlayer_CallWaiting=null;
    private AudioTrack fPlayer_CallEnd=null;
    private int fPostCallToneAudioLeaseCount=0;

    private MediaPlayer         fPlayer_busy=null;
    private Handler fOnRun;

    private int fLastConection;
    private String fLastToneCountry;
    private String fIPAddress;
    private int fIPMode=IP_MODE_IPV4;

    private boolean fInLowBitRateMode=false;
    private boolean fBluetoothEnabled=false;
    private boolean fManageBluetooth=true;
    private boolean fBluetoothCanRoute=true;

    private boolean fVideoEnabled=true;
    private boolean fBluetoothIsPlantronics=false;
    private String fBluetoothDeviceConnectedName;
    private int fVideoSize,fVideoFPS;
    private int fVideoInternalPort =0;
    private boolean fVideoCapability=false;
    private boolean fVideoH264EncHwd =false;
    private boolean fVideoH264DecHwd=false;

    private Handler fVideoBackgroundHandler;

    private HandlerThread fVideoBackgroundThread;

    private boolean fAutoRestartVideoAfterHold=true;

    private boolean fToneExtraToneEnable =true;

    private boolean fToneCallWaitingBeepEnabled=false;
    private boolean fToneCallWaitingOnHoldBeepEnabled=false;
    private boolean fToneCallWaitingVibratorEnabled=true;
    private boolean fToneCallEndBeepEnable=false;

    private int fAudioFilterMode = AUDIO_FILTER_MODE_ALWAYS;
    public static final int AUDIO_FILTER_MODE_NONE = 0;
    public static final int AUDIO_FILTER_MODE_SPEAKER_ONLY = 1;
    public static final int AUDIO_FILTER_MODE_ALWAYS = 2;

    private boolean fNetworkAcceptWiFi;
    private boolean fNetworkAcceptGSMData;
    private boolean fNetworkAcceptRoaming;
    private boolean fHaveOPUS;
    private String fCustomCodecLst ;
    private String fCustomCodecLstLowBitRate;

    final private static int eSSL_OP_NO_TLSv1    =          0x04000000;
    final private static int eSSL_OP_NO_TLSv1_1  =          0x10000000;
    final private static int eSSL_OP_NO_TLSv1_2  =          0x08000000;
    final private static int eSSL_OP_NO_TLSv1_3  =          0x20000000;
    /**
     * The bits are distinct, so the sum equals the bitwise OR: 0x04000000 + 0x10000000 =
     * 0x14000000.
     */
    final private static int eSIPTLS_MODE_RECOMMENDED = (eSSL_OP_NO_TLSv1+eSSL_OP_NO_TLSv1_1);    //Disables TLS v1.0 and v1.1

    private int fSIPTLSFlags = eSIPTLS_MODE_RECOMMENDED;

    private ExecutorService fExecutorService=null;
    private BluetoothHeadset fBluetoothHeadset=null;
    private BluetoothA2dp fBluetoothA2dp=null;
    private BluetoothAdapter fBluetoothAdapter=null;
    private boolean fBluetoothDeviceIsConnected=false;
    private boolean fBluetoochConnectionChanged=false;
    private boolean fBluetoothScoOn=false;
    private boolean fBluetoothStartedOn=false;
    private boolean fInBluetoothCleanVar=false;
    private boolean fBluetoochManageButton=true;
    private boolean fBluetoothNeedAnswer=false;
    private boolean fBluetoothNeedDrop=false;
    private boolean fEnableBluetoothButton=true;
    private boolean fDefaultEnableAutoStopOnNoINVITE=sDefaultEnableAutoStopOnNoINVITE;
    private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver=null;
    ScheduledThreadPoolExecutor exec=new ScheduledThreadPoolExecutor(1);

    private boolean isAutoStopOnNoINVITE() { return fDefaultEnableAutoStopOnNoINVITE; }

    public final AmsipTask getAmSIPTask()
    {
        return fAmSipTask;
    }

    /**
     * The port is cached after the first success. It tries 5676, then 5686, then any free port
     * (0). Each try opens and closes a socket at once, so the port is only known to be free at
     * that moment. If all three fail, 0 is returned and not cached, so the next call tries again.
     */
    public final int getInternalVideoPort()
    {
        if (fVideoInternalPort!=0) return fVideoInternalPort;
        ServerSocket aServerSocket;
        try {      aServerSocket = new ServerSocket(sInternalVideoPortDefault);
            fVideoInternalPort = aServerSocket.getLocalPort();
            aServerSocket.close();
        } catch (IOException e) {
            //Port not available, try the next one
        }
        if (fVideoInternalPort ==0) {
            try {
                aServerSocket = new ServerSocket(sInternalVideoPortDefault + 10);
                fVideoInternalPort = aServerSocket.getLocalPort();
                aServerSocket.close();
            } catch (IOException e) {
                //Port not available, fall back to any free port
            }
        }
        if (fVideoInternalPort ==0) {
            try {
                aServerSocket = new ServerSocket(0);
                fVideoInternalPort = aServerSocket.getLocalPort();
                aServerSocket.close();
            } catch (IOException e) {
                //No free port found
            }
        }

        Log.i("softphone", "VideoInternal: " + fVideoInternalPort);
        // This call is made only when a task exists. A port found before the task exists is not
        // passed here on later calls, because the cached path returns early.
        if (fAmSipTask!=null) fAmSipTask.amoptionsetoptioninteger(-1000, fVideoInternalPort); //Pass the internal video port to amsip
        return fVideoInternalPort;
    }

    /**
     * The deadline is in elapsedRealtime milliseconds, which keeps counting in deep sleep and does
     * not move when the wall clock changes. For example, 11 s gives now + 11000. aSecondes*1000 is
     * int arithmetic, so values above about 2,147,483 s overflow.
     */
    private long _TimerStart(int aSecondes) { return SystemClock.elapsedRealtime()+aSecondes*1000; }
    /**
     * The check is inclusive: the timer counts as expired at the exact deadline.
     */
    private boolean _TimerEnd(long aEndTimer) { return (aEndTimer<=SystemClock.elapsedRealtime()); }

    /**
     * Bluetooth stays off unless fManageBluetooth is set, whatever the caller asks. The executor
     * and the receiver are each created only once, so repeated enable calls do not stack them.
     */
    private void _EnableBluetooth(boolean aNew) { fBluetoothEnabled=fManageBluetooth &&aNew;
        if (fBluetoothEnabled) {
            if (fContext!=null) {
                if (fExecutorService==null) {
                    fExecutorService = Executors.newSingleThreadExecutor();
                    // BluetoothDeviceOpen runs on the single executor thread, not the caller's
                    // thread.
                    fExecutorService.execute(new Runnable() {
                        @Override
                        public void run() { BluetoothDeviceOpen(fContext); }
                    });
                }
                if (fSoftphoneEngineBluetoothReceiver==null) {
                    fSoftphoneEngineBluetoothReceiver =new SoftphoneEngineBluetoothReceiver();
                    IntentFilter aIF = new IntentFilter();
                    aIF.addAction(AudioManager.ACTION_HEADSET_PLUG);
                    aIF.addCategory("android.bluetooth.headset.intent.category.companyid.85");
                    aIF.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
                    aIF.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    aIF.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    aIF.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    aIF.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    aIF.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    aIF.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

                    aIF.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                    // High priority lets this receiver see headset events before lower-priority
                    // receivers of ordered broadcasts.
                    aIF.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                    fContext.registerReceiver(fSoftphoneEngineBluetoothReceiver, aIF);
                }
            }
        } else {
            // Disabling releases everything in the reverse order of enabling: the device, then the
            // executor, then the receiver. Both fields are set to null so a later enable builds
            // them again.
            BluetoothDeviceClose();
            if (fExecutorService!=null) { fExecutorService.shutdown(); } fExecutorService=null;
            if (fSoftphoneEngineBluetoothReceiver!=null) fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
            fSoftphoneEngineBluetoothReceiver =null;
        }
    }

    /**
     * Bluetooth is enabled only if BLUETOOTH_CONNECT is granted. A denial turns it off and tears
     * down any receiver left from an earlier grant.
     */
    private void _CheckPermissions() {
        if (fManageBluetooth) {
            int aPermission = ContextCompat.checkSelfPermission(fContext, Manifest.permission.BLUETOOTH_CONNECT);
            if (aPermission == PackageManager.PERMISSION_GRANTED) {
                _EnableBluetooth(true);
            } else {
                _EnableBluetooth(false);
                Log.w("Permission", "Bluetooth not allowed. Disabled.");
            }
        } else _EnableBluetooth(false);
    }

    /**
     * This runs only once. Until it runs, no permission check or Bluetooth setup happens. After
     * it, every new non-null context triggers the check again from setContext.
     */
    public final void readyToRun() { if (!fReadyToRun) { fReadyToRun=true; if (fContext!=null) { _CheckPermissions(); }  } }

    /**
     * Values with no name are returned as their decimal number.
     */
    public static String RTPDirectionToStr(int aRTPDirection)
    {
        switch (aRTPDirection)
        {
            case RTP_DIRECTION_UNSET: return"UnSet"; //Not Specified
            case RTP_DIRECTION_SEND: return"SENDONLY";
            case RTP_DIRECTION_RECV: return"RECVONLY";
            case RTP_DIRECTION_SENDRECV: return"SENDRECV";
            case RTP_DIRECTION_INACTIVE: return"INACTIVE";
            default: return String.valueOf(aRTPDirection);
        }
    }

    /**
     * Builds two lists from the given codec string. The full list is the input with all whitespace
     * removed, or sCodecsLstDef when the input is null or empty. The low-bit-rate list puts first
     * the entries matching sCodecByBitRatePound, in that constant's order, and then adds the other
     * entries in their input order. For example, "PCMU, opus, g729" gives the full list
     * "PCMU,opus,g729" and the low-bit-rate list "g729,opus,PCMU". Matches ignore case but keep
     * the caller's spelling.
     */
    public void setCustomCodecLst(String aCustomCodecLst)
    { fHaveOPUS=false;
        if ((aCustomCodecLst==null) || aCustomCodecLst.isEmpty()) {
            fCustomCodecLst=sCodecsLstDef;
        }
        else {
            fCustomCodecLst= aCustomCodecLst.replaceAll("\\s+", "");  //Clean Espaces
        }

        fCustomCodecLst= fCustomCodecLst.replaceAll("\\s+","");  //Clean Espaces
        fCustomCodecLstLowBitRate="";
        // split with limit 0 drops trailing empty strings, and the isEmpty checks skip empty
        // entries from ",,". A codec repeated in the input is added once per occurrence in this
        // first pass.
        String[] sCodecByBitRatePoundLst =(sCodecByBitRatePound.split(sCodecsLstSep, 0));
        String[] fCustomCodecLstSplit=(fCustomCodecLst.split(sCodecsLstSep, 0));
        for (int i=0;i<sCodecByBitRatePoundLst.length;i++) { for (int j=0;j<fCustomCodecLstSplit.length;j++) { String tmp=fCustomCodecLstSplit[j]; if (!tmp.isEmpty()) {
            // fHaveOPUS is true whenever the list has an "opus" entry in any case, even though the
            // outer loop visits that entry several times.
            if (tmp.equalsIgnoreCase("opus")) fHaveOPUS=true;
            if (tmp.equalsIgnoreCase(sCodecByBitRatePoundLst[i])) {
                if (fCustomCodecLstLowBitRate.isEmpty()) fCustomCodecLstLowBitRate=tmp; else fCustomCodecLstLowBitRate=fCustomCodecLstLowBitRate+sCodecsLstSep+tmp;
            }
        } } }
        // When none of the low-bit-rate codecs is present, both lists are the same, so switching
        // modes changes nothing.
        if (fCustomCodecLstLowBitRate.isEmpty()) {
            fCustomCodecLstLowBitRate =fCustomCodecLst; }
        else {
            String[] fCustomCodecLstSplitLowBitRate=(fCustomCodecLstLowBitRate.split(sCodecsLstSep, 0));
            for (int i=0;i<fCustomCodecLstSplit.length;i++) {
                String tmp=fCustomCodecLstSplit[i];
                if (!tmp.isEmpty()) {
                    boolean fAddIt=true;
                    for (int j=0;j<fCustomCodecLstSplitLowBitRate.length;j++) {
                        if (tmp.equalsIgnoreCase(fCustomCodecLstSplitLowBitRate[j])) { fAddIt=false; break; } }
                    if (fAddIt) {
                        if (fCustomCodecLstLowBitRate.isEmpty()) fCustomCodecLstLowBitRate=tmp; else fCustomCodecLstLowBitRate=fCustomCodecLstLowBitRate+sCodecsLstSep+tmp;
                    }
                }
            }
        }
    }

    /**
     * aForced always returns the full list. Otherwise the reordered list is used only while
     * fInLowBitRateMode is set.
     */
    public String getCustomCodecLst(boolean aForced)
    { if (aForced) return fCustomCodecLst;
        return (fInLowBitRateMode &&!fCustomCodecLstLowBitRate.isEmpty())?fCustomCodecLstLowBitRate: fCustomCodecLst;
    }

    /**
     * Passing the current context again does nothing.
     */
    public final void setContext(Context aContext)
    { if (aContext!=fContext)
    {
        if (fContext!=null) {
            // The receiver was registered on the old context, so it must be unregistered there
            // before the field is replaced.
            if (fSoftphoneEngineBluetoothReceiver!=null) fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver); fSoftphoneEngineBluetoothReceiver =null;
        }
        fContext=aContext;
        if (fContext==null) {
            // A null context drops pending work on both handlers, so no queued task runs against
            // missing services.
            if (fOnRun!=null) { fOnRun.removeCallbacksAndMessages(null) ; }
            if (fVideoBackgroundHandler !=null) { fVideoBackgroundHandler.removeCallbacksAndMessages(null) ; }
        }
        fAudioManager =(fContext!=null)?(AudioManager)fContext.getSystemService(Context.AUDIO_SERVICE):null;
        fVibrator =(fContext!=null)?(Vibrator)fContext.getSystemService(Context.VIBRATOR_SERVICE):null;
        fConnectivityManager =(fContext!=null)?(ConnectivityManager)fContext.getSystemService(Context.CONNECTIVITY_SERVICE):null;

        // The wake lock is given the application context, not the passed one.
        if (fContext!=null) AmsipWakeLock.configureAmsipWakeLock(fContext.getApplicationContext());
        if (fReadyToRun && fContext!=null) { _CheckPermissions(); }
    }
    }

    public Context getContext()
    {
        return fContext;
    }

    /**
     * A country equal to the current one, ignoring case, does nothing. The previous country, or
     * "fr" on the first call, is the fallback for the lookup. It is replaced only after all four
     * tones are built.
     */
    public void setToneCountry(String aToneCountry)
    {
        if (fLastToneCountry!=null && fLastToneCountry.equalsIgnoreCase(aToneCountry)) return;
        if (fLastToneCountry==null || fLastToneCountry.isEmpty()) fLastToneCountry="fr"; //Fallback country for the tone lookup
        // All tones are 8000 Hz, 8-bit. The network-search tone uses level 0.5 and the others use
        // 0.7.
        fToneNetworkSearch =SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(aToneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneNetworkSearch), sToneRate, sToneBit, 0.5f);
        fToneRingback =SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(aToneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneRingback), sToneRate, sToneBit, 0.7f);
        fToneCallWaiting =SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(aToneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneCallWaiting), sToneRate, sToneBit, 0.7f);
        fToneCallEnd =SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(aToneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneCallEnd), sToneRate, sToneBit, 0.7f);
        fLastToneCountry=aToneCountry;
    }

    /**
     * This never returns null; it returns "" when no country is set.
     */
    public String getToneCountry() { return fLastToneCountry!=null?fLastToneCountry:""; }

    public boolean getToneExtraEnabled() { return fToneExtraToneEnable; }

    public void setToneExtraEnabled(boolean aToneExtraToneEnable) { fToneExtraToneEnable =aToneExtraToneEnable; }

    /**
     * A beep plays only if its own flag is set. aForced bypasses only the global extra-tone
     * switch, never this per-tone flag.
     */
    public boolean getToneCallWaitingBeepEnabled(boolean aForced) { return fToneCallWaitingBeepEnabled && (aForced || getToneExtraEnabled()); }

    public void setToneCallWaitingBeepEnabled(boolean aToneCallWaitingBeepEnable) { fToneCallWaitingBeepEnabled =aToneCallWaitingBeepEnable; }

    public boolean getToneCallWaitingOnHoldBeepEnabled(boolean aForced) { return fToneCallWaitingOnHoldBeepEnabled && (aForced || getToneExtraEnabled()); }

    public void setToneCallWaitingOnHoldBeepEnabled(boolean aToneCallWaitingOnHoldBeepEnable) { fToneCallWaitingOnHoldBeepEnabled =aToneCallWaitingOnHoldBeepEnable; }

    public boolean getToneCallWaitingVibratorEnabled(boolean aForced) { return fToneCallWaitingVibratorEnabled && (aForced || getToneExtraEnabled()); }

    public void setToneCallWaitingVibratorEnabled(boolean aToneCallWaitingVibratorEnable) { fToneCallWaitingVibratorEnabled =aToneCallWaitingVibratorEnable; }

    public boolean getToneCallEndBeepEnabled(boolean aForced) { return fToneCallEndBeepEnable && (aForced || getToneExtraEnabled()); }

}
