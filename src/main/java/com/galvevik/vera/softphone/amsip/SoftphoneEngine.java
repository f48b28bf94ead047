/*
 * Runs a SIP softphone on Android on top of one amsip stack that every engine in the process
 * shares. Accounts ("terminals") sit in a singly linked list that starts at fTerminalLst. Each
 * stack event is posted to the main-looper Handler built in OnCreate, which routes it by
 * registration id to onAmsipRegistrationEvent or by call id to onAmsipCallEvent. Terminal and
 * session changes come back through DoOnCallEvent, which links or unlinks terminals, starts the
 * stack and network on the first login and gives the stack up when the last terminal leaves. Every
 * Handler pass also checks connectivity, timers, ringback, call quality and pending headset-button
 * actions, and _updateTone rebuilds the ringer, ringback, busy, end-call and network-search tones
 * from the state of all sessions. The stack is static and reference counted, so each start must be
 * paired with a stop.
 */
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
import com.beldanix.amsip.AmsipMediaCodecFinder;
import android.os.Build;
import android.os.Message;
import com.beldanix.amsip.AmsipMediaCodecInfo;
import com.beldanix.amsip.MSH264AHDecoder;
import com.beldanix.amsip.MSH264AHEncoder;
import android.net.NetworkInfo;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import com.beldanix.amsip.AmsipRtpStats;
import java.util.Arrays;
import java.util.List;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.provider.Settings;
import com.galvevik.vera.softphone.R;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import java.util.Iterator;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the terminal call listener, so terminal and session events pass through DoOnCallEvent
 * first and only then go on to the listener given to the constructor.
 */
public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{
    /**
     * Device-level callback. The engine raises eNetworkEvent from the network-wait code,
     * eBluetoothStream when Bluetooth routing flips, eSpeakerMode after a speaker change, and
     * eBluetoothButtonClick on each accepted headset button press.
     */
    public interface ISoftphoneSystemListener {
        void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties aSystemProperties);
    }

    /**
     * Separator used both to split user codec lists and to join the lists that setCustomCodecLst
     * builds.
     */
    static final String sCodecsLstSep =",";
    /**
     * Default list used when no custom list is given. It holds none of the low-bit-rate codecs
     * below, so with it the low-bit-rate list equals the normal one and canLowBitRateMode returns
     * false.
     */
    static final String sCodecsLstDef ="g722"+sCodecsLstSep+"SPEEX"+sCodecsLstSep+"PCMU"+sCodecsLstSep+"PCMA"+sCodecsLstSep+"GSM";
    /**
     * Codecs moved to the front of the low-bit-rate list, in this order, when the user list
     * contains them.
     */
    static final String sCodecByBitRatePound ="g729"+sCodecsLstSep+"iLBC"+sCodecsLstSep+"OPUS";

    static final String sConnectIDSignature ="X-ConnectWithID";

    /**
     * Initial value of fDefaultEnableAutoStopOnNoINVITE. While it is true, a login with no call
     * arms the wait-for-INVITE timer.
     */
    static final boolean sDefaultEnableAutoStopOnNoINVITE =true;
    static final int sRegisterExpire =60;
    static final int sRegisterExpireMax =120;

    static final int sST4KMode = 1;
    /**
     * The OPUS values for normal and low-bit-rate mode; _EnableCodecList passes the same two
     * literals to amcodecinfomodify.
     */
    static final int sOPUSMode = 1153;
    static final int sOPUSModeLowBitRate = 273;

    static final String sH264EncoderName ="default";
    static final String sH264DecoderName ="default";

    static final int sInternalAudioRate=32000;

    /**
     * Seconds between two call-quality checks in the event Handler.
     */
    static final int sDelayCheckQuality=1;

    /**
     * Values returned by RTPDirectionFromAmSIPDirection and turned into text by RTPDirectionToStr.
     */
    public static final int RTP_DIRECTION_UNSET =0;
    public static final int RTP_DIRECTION_SEND =1;
    public static final int RTP_DIRECTION_RECV =2;
    public static final int RTP_DIRECTION_SENDRECV =3;
    public static final int RTP_DIRECTION_INACTIVE=4;

    public static final int VIDEO_SIZE_320x240 =0;
    public static final int VIDEO_SIZE_240x160 =1;
    public static final int VIDEO_SIZE_640x480 =2;
    public static final int VIDEO_SIZE_1280x720 =3;

    /**
     * Frequency of the Bluetooth alert beep built by _toneAlert. sToneRate and sToneBit are passed
     * to SoftphoneTone.generateToneData for every country tone.
     */
    static final double sTonAlertFreq = 440.0;
    static final int sToneRate = 8000;
    static final int sToneBit =8;
    /**
     * Upper bound in seconds for the network wait started by _NetworkError; a shorter registration
     * expiry wins.
     */
    static final int sDelayHandOver =11;
    /**
     * Seconds to wait after a login for an incoming INVITE before the Handler stops terminals that
     * have no call.
     */
    static final int sDelayWaitINVITE =4;
    static final boolean sDefaultEnableBluetoothButton=true;
    static final boolean sRejectIncomingSIPCallIfHasGSMInProgress=false;

    /**
     * fIPMode values, handed to the stack through option 2004 when the network is configured.
     */
    private static final int IP_MODE_INVALID=-1;
    private static final int IP_MODE_IPV4=0;
    private static final int IP_MODE_IPV6=1;

    /**
     * These counts match the 10 audio and 5 video payload slots that _EnableCodecList always
     * writes in full.
     */
    final static int eAmSipMaxAudioCodec=10;
    final static int eAmSipMaxVideoCodec=5;
    /**
     * First port tried by getInternalVideoPort; the second attempt uses this port plus 10.
     */
    static final int sInternalVideoPortDefault=5676;

    /**
     * Pattern timings in milliseconds. The vibrate patterns alternate a wait and a vibration. The
     * alert pattern alternates tone and silence, starting with tone, as _toneAlert reads it.
     */
    static final long[] sVibratorNotifPattern =new long[]{500,300,300 ,300};
    static final long[] sVibratorNotifSortPattern =new long[]{0 ,200,100,200};
    static final long[] sVibratorRingPattern =new long[]{0  ,1400,3200};
    static final long[] sTonAlertPattern =new long[]{300,100,300};

    /**
     * Level handed to aminit when the first stack user starts the stack. setDebugLevel changes
     * only the dynamic copy below it.
     */
    static final int sDebugLevel=5 ; // default
    static protected int sDebugLevelDyn =         sDebugLevel ;

    /**
     * Static, so one stack handle is shared by every engine in the process. It is set to null when
     * the last user quits the stack and also by destroy.
     */
    protected volatile static AmsipTask fAmSipTask=null;

    /**
     * setContext runs before setConnectivityAuthorized because getCanConnect reads the context;
     * with no terminals yet, that call stops nothing. OnCreate runs last so the event Handler
     * exists. Bluetooth is not opened here; that waits for readyToRun.
     */
    public SoftphoneEngine(final String aAppName,final String aAppVersion,final String aAgentName,Context aContext,SoftphoneTerminal.ISoftphoneCallListener aSoftphoneCallBack,ISoftphoneSystemListener aSoftphoneSystemCallBack)
    {
        fAppName =aAppName; fAppVersion =aAppVersion; fAgentName =aAgentName;
        fSoftphoneSystemListener =aSoftphoneSystemCallBack;
        fEnableBluetoothButton=sDefaultEnableBluetoothButton;
        fVideoSize =VIDEO_SIZE_640x480;
        fVideoFPS =15;
        fDebugLevel =-1 ;
        // An empty string selects sCodecsLstDef and also builds the matching low-bit-rate list.
        setCustomCodecLst("") ;//Default
        // Builds the four tone buffers. Later calls with the same country, compared without case,
        // return at once.
        setToneCountry("fr") ;//Default
        setContext(aContext);
        setConnectivityAuthorized(true,true,true) ;
        OnCreate(aSoftphoneCallBack);
    }

    static final String tag="SoftphoneEngine";
    /**
     * Ringer states kept in fRingerPlaybackMode: -1 is nothing and 0 is the ringtone;
     * _tonePlayRinger also stores 1 for the call-waiting tone and 2 for the all-on-hold beep.
     */
    final private static int RINGER_PLAYBACK_MODE_NONE=-1;
    private static final int RINGER_PLAYBACK_MODE_NORMAL=0;
    /**
     * Address family codes passed to amnetworkguessip; findConnectableAddress tries IPv4 before
     * IPv6.
     */
    private static final int AF_INET6=10;
    private static final int AF_INET=   2;
    /**
     * Public modes for setSIPTLSMinVersionMode. RECOMMENDED is 0 and ACCEPT_ALL is 1, and V1_1 to
     * V1_3 are compared with >= there, so every higher mode excludes more versions.
     */
    public static final int SIPTLS_MIN_VERSION_ACCEPT_ALL =1 ;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED=0 ;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_1=2 ;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_2=3 ;
    public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_3=4 ;

    /**
     * Elapsed-realtime deadline for the wait-for-INVITE check, or 0 when it is not armed. It is
     * static, like the stack it belongs to.
     */
    private static long fWaitINVITE=0;
    /**
     * Set the first time the stack is initialised in this process and never cleared, unlike
     * fInited. initEmpty reads it.
     */
    private static   boolean fInitedFirst =false ;
    /**
     * True from the first user's aminit until the final amquit; _AudioFilter does nothing while it
     * is false.
     */
    private static   boolean      fInited=false;
    /**
     * Cleared on each stack start or stop, so the next _CheckConnectivity pass only records the
     * local IP instead of treating it as a change.
     */
    private static boolean fCheckNetWorkReady=false;
    /**
     * Number of stack users. Only the first initialises the stack and only the stop that brings it
     * to 0 quits it.
     */
    private static int fNbAmSipTask=0;

    /**
     * Busy marker for stack start and stop; each waits in 2 ms sleeps while it is set, then sets
     * it for its own work.
     */
    private static   boolean fInStartStop =false;

    /**
     * Set when amnetworkstart succeeds and cleared only when the stack quits; shared by all
     * engines.
     */
    private static   boolean fNetworkstarted=false;
    /**
     * Protocol bits the network was started with. Later terminals must match them, ICE bits aside
     * (see canThisSecureMode), and bits 0xF0 change how video and ringing behave.
     */
    private int fNetworkstartedAsSecure =0;
    private boolean fSIPContactIPAttachedSecure =false;

    private final String fAppName,fAppVersion,fAgentName;

    private int fDebugLevel=-1 ;
    private ConnectivityManager fConnectivityManager =null;
    private AudioManager fAudioManager =null;
    private Vibrator fVibrator =null;
    /**
     * Head of the terminal list, linked through each terminal's fNext. New terminals are pushed at
     * the head, so the newest comes first.
     */
    private SoftphoneTerminal fTerminalLst=null;
    private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;
    private ISoftphoneSystemListener fSoftphoneSystemListener;

    private Ringtone fPlayer_ringtone =null;
    private String fCustomRingtoneUriString=null;
    /**
     * Set while a ringback tone plays. It makes the Handler poll alerting sessions for received
     * audio.
     */
    private boolean fNeedRingBack;
    private int fRingerPlaybackMode=RINGER_PLAYBACK_MODE_NONE ;
    /**
     * True while any ringer mode plays. While it is set, setVolumeControlToApp keeps the normal
     * audio mode and leaves the volume keys alone.
     */
    private boolean fInRing =false ;
    private boolean fInVibrate =false;
    /**
     * Set by muteRinger and cleared by _updateTone once no session is ringing, so the next
     * incoming call rings again.
     */
    private boolean fRingerMuted=false;
    private Context fContext=null;
    /**
     * Becomes true on the first readyToRun call. Until then setContext skips the Bluetooth
     * permission check.
     */
    private boolean fReadyToRun=false;
    /**
     * Network-wait deadline and the later point after which the user hears the network-search
     * tone; both are 0 when no wait runs.
     */
    private long fWaitingNetwork,fWaitingNetworkDelayAlert;
    private long fTimerCheckQuality;

    /**
     * Handler that repeats the Bluetooth alert beep every 5 s. Setting it to null ends the chain
     * at its next run.
     */
    private Handler fDiscretBluetoothRinger=null;
    /**
     * Tone data generated for the current tone country and rebuilt by setToneCountry.
     */
    private SoftphoneTone fToneNetworkSearch,fToneRingback,fToneCallWaiting,fToneCallEnd=null;
    private Handler fToneCallEndHandler;
    private AudioTrack fToneAlertAudioTrack=null;
    private Handler fToneAlertAudioTrackControl;

    /**
     * Last AudioAttributes usage applied to the ringtone, or -1 to force the next update to apply
     * again.
     */
    private int fLastRingStreamType;
    private AudioTrack          fPlayer_NetworkSearch=null;
    private AudioTrack          fPlayer_ringback=null;
    private AudioTrack fPlayer_CallWaiting=null;
    private AudioTrack fPlayer_CallEnd=null;
    /**
     * Number of holders keeping call audio after a call. Audio is only handed back when it drops
     * to 0 with no active call.
     */
    private int fPostCallToneAudioLeaseCount=0;

    private MediaPlayer         fPlayer_busy=null;
    private Handler fOnRun;

    /**
     * Last link kind seen by _CheckConnectivity: 0 for none or a forbidden IP, 1 for Wi-Fi, 2 for
     * other data.
     */
    private int fLastConection;
    private String fLastToneCountry;
    private String fIPAddress;
    private int fIPMode=IP_MODE_IPV4;

    /**
     * Requested low-bit-rate state. isLowBitRateMode also requires canLowBitRateMode.
     */
    private boolean fInLowBitRateMode=false;
    /**
     * Effective Bluetooth state: requested and allowed by fManageBluetooth at the same time.
     */
    private boolean fBluetoothEnabled=false;
    private boolean fManageBluetooth=true;
    /**
     * Whether call audio may be routed to a connected headset; setCanRouteToBluetooth changes it.
     */
    private boolean fBluetoothCanRoute=true;

    private boolean fVideoEnabled=true;
    /**
     * Set when a headset sends the vendor +XEVENT AUDIO message and cleared on ACL disconnect. It
     * changes how SCO drops and ringing are handled.
     */
    private boolean fBluetoothIsPlantronics=false;
    private String fBluetoothDeviceConnectedName;
    private int fVideoSize,fVideoFPS;
    /**
     * Cached internal video port; 0 means not chosen yet, and it is reset to 0 when the stack
     * really stops.
     */
    private int fVideoInternalPort =0;
    private boolean fVideoCapability=false;
    /**
     * Hardware H.264 flags; setVideoH264_Hardware always sets both together.
     */
    private boolean fVideoH264EncHwd =false;
    private boolean fVideoH264DecHwd=false;

    private Handler fVideoBackgroundHandler;

    private HandlerThread fVideoBackgroundThread;

    /**
     * Pushed to every session when it changes and again on each video event in DoOnCallEvent.
     */
    private boolean fAutoRestartVideoAfterHold=true;

    /**
     * Master switch for the extra tones. Each tone getter ignores it when called with aForced
     * true.
     */
    private boolean fToneExtraToneEnable =true;

    private boolean fToneCallWaitingBeepEnabled=false;
    private boolean fToneCallWaitingOnHoldBeepEnabled=false;
    private boolean fToneCallWaitingVibratorEnabled=true;
    private boolean fToneCallEndBeepEnable=false;

    /**
     * Read when the network is configured; only ALWAYS turns the audio filter on at that point.
     */
    private int fAudioFilterMode = AUDIO_FILTER_MODE_ALWAYS;
    public static final int AUDIO_FILTER_MODE_NONE = 0;
    public static final int AUDIO_FILTER_MODE_SPEAKER_ONLY = 1;
    public static final int AUDIO_FILTER_MODE_ALWAYS = 2;

    /**
     * Link kinds getCanConnect accepts. The roaming flag applies only to links that are not Wi-Fi.
     */
    private boolean fNetworkAcceptWiFi;
    private boolean fNetworkAcceptGSMData;
    private boolean fNetworkAcceptRoaming;
    /**
     * True when the user codec list names OPUS; that alone makes low-bit-rate mode possible.
     */
    private boolean fHaveOPUS;
    /**
     * Normal and low-bit-rate codec lists, comma separated with no spaces.
     */
    private String fCustomCodecLst ;
    private String fCustomCodecLstLowBitRate;

    /**
     * Bits that each exclude one TLS version. fSIPTLSFlags combines them and passes them to
     * amoptionsettlscertificate.
     */
    final private static int eSSL_OP_NO_TLSv1    =          0x04000000;
    final private static int eSSL_OP_NO_TLSv1_1  =          0x10000000;
    final private static int eSSL_OP_NO_TLSv1_2  =          0x08000000;
    final private static int eSSL_OP_NO_TLSv1_3  =          0x20000000;
    final private static int eSIPTLS_MODE_RECOMMENDED = (eSSL_OP_NO_TLSv1+eSSL_OP_NO_TLSv1_1);    //Disables TLS v1.0 and v1.1

    /**
     * Used only when a network starts with TLS bit 0x100, so a change takes effect at the next
     * network start.
     */
    private int fSIPTLSFlags = eSIPTLS_MODE_RECOMMENDED;

    /**
     * Single-thread executor used only to hop onto the main looper for BluetoothDeviceOpen. Being
     * non-null also means the open has already been scheduled.
     */
    private ExecutorService fExecutorService=null;
    private BluetoothHeadset fBluetoothHeadset=null;
    private BluetoothA2dp fBluetoothA2dp=null;
    private BluetoothAdapter fBluetoothAdapter=null;
    private boolean fBluetoothDeviceIsConnected=false;
    /**
     * Set by Bluetooth callbacks and consumed by the Handler, which reroutes audio when a call is
     * active.
     */
    private boolean fBluetoochConnectionChanged=false;
    /**
     * SCO state as tracked here. It is read from AudioManager before SCO is started and set by the
     * SCO-connected broadcast; stopRoutingAudioToBluetooth acts only while it is true.
     */
    private boolean fBluetoothScoOn=false;
    /**
     * True once routing to Bluetooth has been started here. It decides the ringer usage and the
     * value of getInBluetoothStream.
     */
    private boolean fBluetoothStartedOn=false;
    /**
     * Re-entry guard: the cleanup calls routines whose error paths call the cleanup again.
     */
    private boolean fInBluetoothCleanVar=false;
    private boolean fBluetoochManageButton=true;
    /**
     * Pending headset-button actions. The Handler runs them on its next pass when no network wait
     * is running.
     */
    private boolean fBluetoothNeedAnswer=false;
    private boolean fBluetoothNeedDrop=false;
    private boolean fEnableBluetoothButton=true;
    private boolean fDefaultEnableAutoStopOnNoINVITE=sDefaultEnableAutoStopOnNoINVITE;
    private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver=null;
    ScheduledThreadPoolExecutor exec=new ScheduledThreadPoolExecutor(1);

    /**
     * Read by the eSession_LogIn branch to decide whether to arm fWaitINVITE.
     */
    private boolean isAutoStopOnNoINVITE() { return fDefaultEnableAutoStopOnNoINVITE; }

    public final AmsipTask getAmSIPTask()
    {
        return fAmSipTask;
    }

    /**
     * Finds a local port by binding and closing a ServerSocket: 5676 first, then 5686, then port
     * 0, which lets the system choose any free port. The result is cached until the stack stops
     * and is also sent to the stack as option -1000. If every bind fails, 0 is cached, sent and
     * returned.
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
        if (fAmSipTask!=null) fAmSipTask.amoptionsetoptioninteger(-1000, fVideoInternalPort); //Pass the internal video port to amsip
        return fVideoInternalPort;
    }

    /**
     * Returns a deadline in elapsed-realtime milliseconds; for example, 11 s from a clock at 50
     * 000 ms gives 61 000. _TimerEnd is true once the clock reaches the deadline. Callers store 0
     * for "no timer" and test for 0 before calling _TimerEnd.
     */
    private long _TimerStart(int aSecondes) { return SystemClock.elapsedRealtime()+aSecondes*1000; }
    private boolean _TimerEnd(long aEndTimer) { return (aEndTimer<=SystemClock.elapsedRealtime()); }

    /**
     * Enabling schedules BluetoothDeviceOpen once, with the executor doubling as the done flag,
     * and registers the receiver once. Disabling closes the profiles, shuts the executor down and
     * unregisters the receiver.
     */
    private void _EnableBluetooth(boolean aNew) { fBluetoothEnabled=fManageBluetooth &&aNew;
        if (fBluetoothEnabled) {
            if (fContext!=null) {
                if (fExecutorService==null) {
                    fExecutorService = Executors.newSingleThreadExecutor();
                    // BluetoothDeviceOpen is posted to the main looper, where calls and Bluetooth
                    // events are handled.
                    fExecutorService.execute(new Runnable() {
                        @Override
                        public void run() { new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() { BluetoothDeviceOpen(fContext); }
                        }); }
                    });
                }
                if (fSoftphoneEngineBluetoothReceiver==null) {
                    fSoftphoneEngineBluetoothReceiver =new SoftphoneEngineBluetoothReceiver();
                    IntentFilter aIF = new IntentFilter();
                    aIF.addAction(AudioManager.ACTION_HEADSET_PLUG);
                    // An intent matches only if each of its categories is listed in the filter, so
                    // this category lets vendor headset events through.
                    aIF.addCategory("android.bluetooth.headset.intent.category.companyid.85");
                    aIF.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
                    aIF.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    aIF.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    aIF.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    aIF.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    aIF.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    aIF.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

                    aIF.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                    aIF.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                    fContext.registerReceiver(fSoftphoneEngineBluetoothReceiver, aIF);
                }
            }
        } else {
            BluetoothDeviceClose();
            if (fExecutorService!=null) { fExecutorService.shutdown(); } fExecutorService=null;
            if (fSoftphoneEngineBluetoothReceiver!=null) fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
            fSoftphoneEngineBluetoothReceiver =null;
        }
    }

    /**
     * Bluetooth is turned on only when BLUETOOTH_CONNECT is granted. Without it, or when Bluetooth
     * management is off, everything Bluetooth is shut down.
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
     * One-way switch. The first call runs the permission check now and enables it in later
     * setContext calls; further calls do nothing.
     */
    public final void readyToRun() { if (!fReadyToRun) { fReadyToRun=true; if (fContext!=null) { _CheckPermissions(); }  } }

    /**
     * Unknown values come back as their decimal text; for example, 7 gives "7".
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
     * Removes all whitespace from the user list, using sCodecsLstDef when it is null or empty. It
     * then builds a low-bit-rate list that puts g729, iLBC and OPUS first, in that order, followed
     * by the rest. Example: " g722, OPUS ,PCMU" gives "g722,OPUS,PCMU", a low list of
     * "OPUS,g722,PCMU", and fHaveOPUS set to true. If none of the three is present, the low list
     * is the same as the normal one.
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
        String[] sCodecByBitRatePoundLst =(sCodecByBitRatePound.split(sCodecsLstSep, 0));
        String[] fCustomCodecLstSplit=(fCustomCodecLst.split(sCodecsLstSep, 0));
        // The outer loop follows sCodecByBitRatePound order, so a user list of "OPUS,g729" still
        // gives "g729,OPUS" at the front. A codec listed twice by the user is copied twice here.
        for (int i=0;i<sCodecByBitRatePoundLst.length;i++) { for (int j=0;j<fCustomCodecLstSplit.length;j++) { String tmp=fCustomCodecLstSplit[j]; if (!tmp.isEmpty()) {
            if (tmp.equalsIgnoreCase("opus")) fHaveOPUS=true;
            if (tmp.equalsIgnoreCase(sCodecByBitRatePoundLst[i])) {
                if (fCustomCodecLstLowBitRate.isEmpty()) fCustomCodecLstLowBitRate=tmp; else fCustomCodecLstLowBitRate=fCustomCodecLstLowBitRate+sCodecsLstSep+tmp;
            }
        } } }
        if (fCustomCodecLstLowBitRate.isEmpty()) {
            fCustomCodecLstLowBitRate =fCustomCodecLst; }
        else {
            // Appends each remaining user codec that is not already present, compared without
            // case, keeping the user's order.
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
     * With aForced the normal list is returned whatever the mode. Otherwise the low list is used
     * in low-bit-rate mode unless it is empty.
     */
    public String getCustomCodecLst(boolean aForced)
    { if (aForced) return fCustomCodecLst;
        return (fInLowBitRateMode &&!fCustomCodecLstLowBitRate.isEmpty())?fCustomCodecLstLowBitRate: fCustomCodecLst;
    }

    /**
     * Acts only when the context changes. It unregisters the receiver from the old context, clears
     * queued Handler work when the context goes away, fetches the system services again (null
     * without a context), points the wake-lock helper at the application context, and re-checks
     * Bluetooth after readyToRun. A receiver removed here is registered again on the new context
     * by that check.
     */
    public final void setContext(Context aContext)
    { if (aContext!=fContext)
    {
        if (fContext!=null) {
            if (fSoftphoneEngineBluetoothReceiver!=null) fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver); fSoftphoneEngineBluetoothReceiver =null;
        }
        fContext=aContext;
        if (fContext==null) {
            if (fOnRun!=null) { fOnRun.removeCallbacksAndMessages(null) ; }
            if (fVideoBackgroundHandler !=null) { fVideoBackgroundHandler.removeCallbacksAndMessages(null) ; }
        }
        fAudioManager =(fContext!=null)?(AudioManager)fContext.getSystemService(Context.AUDIO_SERVICE):null;
        fVibrator =(fContext!=null)?(Vibrator)fContext.getSystemService(Context.VIBRATOR_SERVICE):null;
        fConnectivityManager =(fContext!=null)?(ConnectivityManager)fContext.getSystemService(Context.CONNECTIVITY_SERVICE):null;

        if (fContext!=null) AmsipWakeLock.configureAmsipWakeLock(fContext.getApplicationContext());
        if (fReadyToRun && fContext!=null) { _CheckPermissions(); }
    }
    }

    public Context getContext()
    {
        return fContext;
    }

    /**
     * Does no work when the country is unchanged, compared without case. The previous country, or
     * "fr" when there was none, is passed to phoneToneByCountry as the fallback. The
     * network-search tone is built with 0.5 and the other three with 0.7.
     */
    public void setToneCountry(String aToneCountry)
    {
        if (fLastToneCountry!=null && fLastToneCountry.equalsIgnoreCase(aToneCountry)) return;
        if (fLastToneCountry==null || fLastToneCountry.isEmpty()) fLastToneCountry="fr"; //Fallback country for the tone lookup
        fToneNetworkSearch =SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(aToneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneNetworkSearch), sToneRate, sToneBit, 0.5f);
        fToneRingback =SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(aToneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneRingback), sToneRate, sToneBit, 0.7f);
        fToneCallWaiting =SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(aToneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneCallWaiting), sToneRate, sToneBit, 0.7f);
        fToneCallEnd =SoftphoneTone.generateToneData(SoftphoneTone.phoneToneByCountry(aToneCountry, fLastToneCountry, SoftphoneTone.sPhoneToneType.eToneCallEnd), sToneRate, sToneBit, 0.7f);
        fLastToneCountry=aToneCountry;
    }

    /**
     * Empty string until a country has been set.
     */
    public String getToneCountry() { return fLastToneCountry!=null?fLastToneCountry:""; }

    public boolean getToneExtraEnabled() { return fToneExtraToneEnable; }

    public void setToneExtraEnabled(boolean aToneExtraToneEnable) { fToneExtraToneEnable =aToneExtraToneEnable; }

    /**
     * Each tone getter needs its own flag plus either aForced or the master extra-tone switch. For
     * example, the beep flag on with extras off gives false unless the call is forced.
     */
    public boolean getToneCallWaitingBeepEnabled(boolean aForced) { return fToneCallWaitingBeepEnabled && (aForced || getToneExtraEnabled()); }

    public void setToneCallWaitingBeepEnabled(boolean aToneCallWaitingBeepEnable) { fToneCallWaitingBeepEnabled =aToneCallWaitingBeepEnable; }

    public boolean getToneCallWaitingOnHoldBeepEnabled(boolean aForced) { return fToneCallWaitingOnHoldBeepEnabled && (aForced || getToneExtraEnabled()); }

    public void setToneCallWaitingOnHoldBeepEnabled(boolean aToneCallWaitingOnHoldBeepEnable) { fToneCallWaitingOnHoldBeepEnabled =aToneCallWaitingOnHoldBeepEnable; }

    public boolean getToneCallWaitingVibratorEnabled(boolean aForced) { return fToneCallWaitingVibratorEnabled && (aForced || getToneExtraEnabled()); }

    public void setToneCallWaitingVibratorEnabled(boolean aToneCallWaitingVibratorEnable) { fToneCallWaitingVibratorEnabled =aToneCallWaitingVibratorEnable; }

    public boolean getToneCallEndBeepEnabled(boolean aForced) { return fToneCallEndBeepEnable && (aForced || getToneExtraEnabled()); }
	
	public void setToneCallEndBeepEnabled(boolean fToneCallEndBeepEnable)
	{
		this.fToneCallEndBeepEnable = fToneCallEndBeepEnable;
	}

	public int getAudioFilterMode()
	{
		return fAudioFilterMode;
	}
	
	/**
	 * Stores the mode; it is read when the network is next configured in _InitAmSipNetwork.
	 */
	public void setAudioFilterMode(int mode)
	{
		fAudioFilterMode=mode;
		
		if(fAmSipTask!=null)
		{
			if(getNbValidCall()>0)
			{
				return;
			}
		}
	}
	
	/**
	 * Maps the public mode to exclusion bits. 0 gives the recommended set (TLS 1.0 and 1.1 off), 1
	 * allows everything, 2 drops 1.0, 3 drops 1.0 and 1.1, and 4 also drops 1.2. Anything above
	 * 4096 is taken as raw flags. Example: 3 gives 0x04000000 | 0x10000000 = 0x14000000. Negative
	 * values give 0, and 5 to 4096 act like 4.
	 */
	public void setSIPTLSMinVersionMode(int version)
	{
		if(version==SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED)
			fSIPTLSFlags=eSIPTLS_MODE_RECOMMENDED;
		else if(version>4096)
			fSIPTLSFlags=version;
		else
		{
			fSIPTLSFlags=0;
			
			if(version!=SIPTLS_MIN_VERSION_ACCEPT_ALL)
			{
				if(version>=SIPTLS_MIN_VERSION_ACCEPT_V1_1)
					fSIPTLSFlags=eSSL_OP_NO_TLSv1;
				
				if(version>=SIPTLS_MIN_VERSION_ACCEPT_V1_2)	
					fSIPTLSFlags|=eSSL_OP_NO_TLSv1_1;
				
				if(version>=SIPTLS_MIN_VERSION_ACCEPT_V1_3)
					fSIPTLSFlags|=eSSL_OP_NO_TLSv1_2;
			}
				
		}
	}
	
	/**
	 * Acts only on a change. It stores the flag and pushes it to every session of every call of
	 * every terminal, walking the list through fNext.
	 */
	public void setAutoRestartVideoAfterHold(boolean fAutoRestartVideoAfterHold)
	{
		if(fAutoRestartVideoAfterHold!=this.fAutoRestartVideoAfterHold)
		{
			this.fAutoRestartVideoAfterHold=fAutoRestartVideoAfterHold;
			//set the value to all sessions of all terminals
			SoftphoneTerminal fNext=fTerminalLst;
			
			while(fNext!=null)
			{
				for(AmSipCall currentCall:fNext)
				{
					for(AmSipCall.AmSipSession currentSession:currentCall.getSessions())
					{
						currentSession.setAutoRestartVideoAfterHold(fAutoRestartVideoAfterHold);
					}
				}

				fNext=fNext.fNext;
			}
		}
	}
	
	/**
	 * Stores the accepted link kinds. If no network wait is running and getCanConnect now refuses
	 * the current link, every terminal's connection is stopped.
	 */
	public void setConnectivityAuthorized(boolean fNetworkAcceptWiFi,boolean fNetworkAcceptGSMData,boolean fNetworkAcceptRoaming)
	{
		this.fNetworkAcceptRoaming=fNetworkAcceptRoaming;
		this.fNetworkAcceptWiFi=fNetworkAcceptWiFi;
		this.fNetworkAcceptGSMData=fNetworkAcceptGSMData;
		
		if(fWaitingNetwork==0 && !getCanConnect())
		{
			SoftphoneTerminal fNext=fTerminalLst;
			
			while(fNext!=null)
			{
				fNext.stopCnx(false, true);
				
				fNext=fNext.fNext;
			}
		}
	}
	
	public void setSIPContactIPAttachedSecure(boolean fSIPContactIPAttachedSecure)
	{
		this.fSIPContactIPAttachedSecure=fSIPContactIPAttachedSecure;
	}
	
	public boolean getSIPContactIPAttachedSecure()
	{
		return fSIPContactIPAttachedSecure;
	}

	/**
	 * Tears down in order: speaker and audio mode first while the AudioManager still exists, then
	 * the receiver, then OnDestroy frees the terminals and force-stops the stack, and finally the
	 * video thread and shared state.
	 */
	public void destroy()
	{
		setSpeakerEnabled(false);
		setVolumeControlToApp(false);
		
		if(fContext!=null && fSoftphoneEngineBluetoothReceiver!=null)
			fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
		
		fContext=null;
		
		fSoftphoneSystemListener=null;
		
		OnDestroy();
		
		stopVideoBackgroundThread();
		
		fTerminalLst=null;
		
		// Clears the static handle, which every engine shares.
		fAmSipTask=null;
		
		exec.shutdownNow();
	};

	
	public void disableAutoStopOnNoINVITE()
	{
		fDefaultEnableAutoStopOnNoINVITE=false;	
	}
	
	/**
	 * Stores the larger of level and 5, so 3 becomes 5 and 7 stays 7. The value is used at the
	 * next first start of the stack.
	 */
	public void setDebugLevel(int level)
	{
		sDebugLevelDyn= Math.max(level, 5);	
	}
	
	public void setVideoCapability(boolean fCanVideo)
	{
		fVideoCapability=fCanVideo;
	}
	
	public boolean getVideoCapability()
	{
		return fVideoCapability;
	}
	
	public void setVideoEnable(boolean fVideoEnable)
	{
		fVideoEnabled=fVideoEnable;	
	}
	
	/**
	 * Video needs the enable flag. Unless fSecure is passed, it also needs no ICE bits (0xF0) in
	 * the started protocol, plus the video capability. Example: a network started with 0x110 makes
	 * the non-secure check false even with the capability set.
	 */
	public boolean getVideoEnable(boolean fSecure)
	{
		return fVideoEnabled && (fSecure || ((fNetworkstartedAsSecure & 0xF0)==0 && getVideoCapability()));
	}
	
	/**
	 * Encoder and decoder hardware follow this one setting; the getter reports the decoder flag.
	 */
	public void setVideoH264_Hardware(boolean fUseVideoHardware)
	{
		fVideoH264DecHwd=fVideoH264EncHwd=fUseVideoHardware;
	}
	
	public boolean getVideoH264_Hardware()
	{
		return fVideoH264DecHwd;
	}
	
	public void setVideoSize(int videoSize)
	{
		fVideoSize=videoSize;
	}
	
	public int getVideoSize()
	{
		return fVideoSize;
	}
	
	public void setVideoFPS(int videoFps)
	{
		fVideoFPS=videoFps;
	}
	
	public int getVideoFPS()
	{
		return fVideoFPS;
	}
	
	/**
	 * Turning the button off also discards any pending answer or drop, so the Handler does not act
	 * on them later.
	 */
	public void setEnableBluetoothButton(boolean fEnable)
	{
		fEnableBluetoothButton=fEnable;
		
		if(!fEnableBluetoothButton)
		{
			fBluetoothNeedDrop=false;
			fBluetoothNeedAnswer=false;
		}
	}
	
	public boolean getEnableBluetoothButton()
	{
		return fEnableBluetoothButton;
	}
	
	/**
	 * Fetches the stack singleton only when no handle is held, and clears the INVITE timer at the
	 * same time.
	 */
	private static void _initAmSipTask()
	{
		if(fAmSipTask==null)
		{
			fAmSipTask =AmsipTask.getAmsipTask();
			
			fWaitINVITE=0;
		}
	}
	
	/**
	 * Counts one more user of the stack. Only the first user runs aminit, audio registration and
	 * sound-card selection and sets fInited. When no stack handle can be obtained, the method logs
	 * and returns without starting anything.
	 */
	private static void _startAmSipStack()
	{
		while(fInStartStop)
			SystemClock.sleep(2);
		
		fCheckNetWorkReady=false;
		{
			fInStartStop=true;
			
			SoftphoneEngine.fNbAmSipTask++;
			
			if(fAmSipTask==null)
				_initAmSipTask();
			
			if(fAmSipTask==null)
			{
				Log.e(tag,"FAmSipTask is null. Stopping stack start...");
				
				fInStartStop=false;
				return;
			}
			
			//the stack is initialized only by the first user
			if(fNbAmSipTask==1)
			{
				fInitedFirst=true;
				 
				AmsipWakeLock.acquireOutgoingWakeLock(5000);
				
				fAmSipTask.aminit(sDebugLevelDyn);
				fAmSipTask.registeraudio();
				fAmSipTask.amoptionselectinsoundcard(0);
				fAmSipTask.amoptionselectoutsoundcard(0);
				
				fWaitINVITE=0;
					
				fInited=true;
			}
	
			fInStartStop=false;
		}
	}
	
	/**
	 * Drops one user and quits the stack when none remain; fForceStop sets the count to 1 first so
	 * this call reaches 0. Returns true only when the stack was really quit. Example: a count of 2
	 * becomes 1 and returns false, while a count of 1 becomes 0, stops, calls amquit and returns
	 * true. With no stack, the count is reset to 0 and false is returned.
	 */
	private static Boolean _stopAmSipTaskStatic(boolean fForceStop)
	{
		while(fInStartStop)
			SystemClock.sleep(2);
		
		fCheckNetWorkReady=false;
		
		boolean fReallyStop=true;
		
		fInStartStop=true;
		
		if(fAmSipTask!=null)
		{
			if(fForceStop)
			{
				fNbAmSipTask= 1;
			}
			
			if(fNbAmSipTask>0)
				fNbAmSipTask--;

			if(fNbAmSipTask == 0)
			{
				fAmSipTask.stop();
				
				fAmSipTask.amquit();
				
				fNetworkstarted=false;
				
				fInited=false;
				
				fAmSipTask=null;
			}
			else
				fReallyStop=false;
		}
		else
		{
			fNbAmSipTask=0;
			
			fReallyStop=false;
		}
		
		fInStartStop=false;
		
		return fReallyStop;
	}
	
	/**
	 * Instance side of a stop. Only when the stack really quit does it forget the video port, end
	 * any network wait without notifying, silence every tone and turn the speaker off.
	 */
	private void _stopAmSipTask(boolean fForceStop)
	{
		if(_stopAmSipTaskStatic(fForceStop))
		{
			fVideoInternalPort=0;
			_ResetWaitingNetwork(false);
			
			_stopTonePlay();
			
			setSpeakerEnabled(false);
		}
	}
	
	/**
	 * Disarms the INVITE timer, then gives up this engine's use of the stack without forcing.
	 */
	private void _ResetAmSip()
	{
		fWaitINVITE=0;
		
		_stopAmSipTask(false);
	}
	
	/**
	 * Linear search by id. With fCreate, a missing terminal is constructed but not linked here;
	 * linking happens in DoOnCallEvent on eSession_Create with no call and no session.
	 * createTerminal passes id 0 with fCreate true.
	 */
	private SoftphoneTerminal findSoftphoneTerminalByID(int fIDTerminal,boolean fCreate)
	{
		Log.d(tag,"Looking for terminal with id: " + fIDTerminal);
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null && fNext.getID()!=fIDTerminal)
		{
			Log.d(tag,"Available terminal has id: " + fNext.getID());
			fNext=fNext.fNext;
		}
		
		if(fNext==null && fCreate)
		{
			fNext=new SoftphoneTerminal(this);
		}
		
		return fNext;
	}
	
	/**
	 * Linear search by registration id; null when none matches.
	 */
	private SoftphoneTerminal findSoftphoneTerminalByRegisterID(int fIDRegister)
	{
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null && fNext.getRegisterID()!=fIDRegister)
		{
			fNext=fNext.fNext;
		}
		
		return fNext;
	}

    /**
     * Matches a request user name against login plus community, without case, after
     * percent-encoding braces and cutting at the first '+'. Example: "u{7}+1" becomes "u%7B7%7D"
     * and matches a terminal whose login plus community is "u%7B7%7D". The cut only happens when
     * at least one terminal exists.
     */
    private SoftphoneTerminal findSoftphoneTerminalByUserName(String uriPhone) 
    {
		
		String newName = uriPhone.replace("{", "%7B");
        newName = newName.replace("}", "%7D");
    	SoftphoneTerminal fNext = fTerminalLst;
        while (fNext != null) 
        {
        	if(newName.contains("+"))
        		newName=newName.substring(0, newName.indexOf('+'));
        	
        	String tmp = fNext.getLogin() + fNext.getCommunity();
            Log.e(tag,"New terminal name " + newName);
            Log.e(tag,"Engine terminal " + tmp);
            if (tmp.equalsIgnoreCase(newName)) 
            {
                break;
            }
            fNext = fNext.fNext;
        }        
        return fNext;
    }
	
	/**
	 * Asks each terminal in list order and stops at the first that knows the call id.
	 */
	private AmSipCall findCallByID(int fIDCall)
	{
		AmSipCall fCall=null;
		
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null)
		{
			fCall=fNext.findCallByCallID(fIDCall);
			
			if(fCall!=null)
				break;
			
			fNext=fNext.fNext;
		}
		
		return fCall;
	}
	
	/**
	 * Finds a session by dialog id through each terminal's findSessionByDID; the public session
	 * methods use this.
	 */
	private AmSipCall.AmSipSession findSessionByID(int fIDSession)
	{
		AmSipCall.AmSipSession fSession=null;
		
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null)
		{
			fSession=fNext.findSessionByDID(fIDSession);
			
			if(fSession!=null)
				break;
			
			fNext=fNext.fNext;
		}
		
		return fSession;
	}
	
	/**
	 * Finds a session by the stack's call id; onAmsipCallEvent uses it to find the owning
	 * terminal.
	 */
	private AmSipCall.AmSipSession findSessionByCID(int fInternalID)
	{
		AmSipCall.AmSipSession fSession=null;
		
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null)
		{
			fSession=fNext.findSessionByCID(fInternalID);
			
			if(fSession!=null)
				break;
			
			fNext=fNext.fNext;
		}
		
		return fSession;
	}
	
	/**
	 * Writes the current codec list into the stack's 10 audio slots in list order. It skips names
	 * it does not know and entries the stack rejects with a non-zero return. With fWithVideo, OPUS
	 * is forced into slot 0, and apart from the other listed codecs only G.722 and G.711 are
	 * offered. Example without video and the list "g729,PCMA": slot 0 gets G729, slot 1 PCMA, and
	 * slots 2 to 9 are cleared. The video slots are filled afterwards.
	 */
	private void _EnableCodecList(boolean fWithVideo)
	{
		if(fAmSipTask!=null)
		{
			String strCodecLst=getCustomCodecLst(false);
			if(strCodecLst==null || strCodecLst.isEmpty())
				strCodecLst="g722,SPEEX,PCMU,PCMA,GSM";
			
			int fNextPayloadID=0;
			// Starts true with video because OPUS is added before the loop, so a listed "opus" is
			// not added a second time.
			boolean fHasOpus=fWithVideo;
			boolean fHasG711=false;
			
			if(!strCodecLst.isEmpty())
			{
				fAmSipTask.amoptionsetoptioninteger(5018, fInLowBitRateMode?1:0);
				
				String [] toks = strCodecLst.split(",",0);
				int i=0;
				
				if(fWithVideo)
				{
					fAmSipTask.amcodecinfomodify(fNextPayloadID,1, "OPUS/48000", fInLowBitRateMode ? 273 : 1153, 0, 1);
					fNextPayloadID++;
				}
				
				// Stops once 10 slots are used. A known codec that the stack accepts takes the
				// slot; any other entry leaves it for the next one.
				for(i = 0; i < toks.length && fNextPayloadID<10;i++)
				{
					String str = toks[i];
					
					if(!str.isEmpty())
					{
    					if (str.equalsIgnoreCase("opus") && !fHasOpus)
    					{
				    		// OPUS takes a slot only on success but is marked present either way,
				    		// so a failed OPUS is not tried again later in the list.
				    		if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "OPUS/48000", fInLowBitRateMode ? 273 : 1153, 0, 1) == 0)
					    		fNextPayloadID++;
				    		
				    		fHasOpus=true;
				    		continue;
    					}
    					else if (str.equalsIgnoreCase("g722"))
    					{
    						if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G722/8000", 0, 0, 0) != 0)
    				    		continue;
    					} 
    					else if (str.equalsIgnoreCase("pcma")||str.equalsIgnoreCase("g711a"))
    					{
    						fHasG711=true;
    						
    						if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "PCMA/8000", 0, 0, 0) != 0)
    				    		continue;
    					}
    					else if (str.equalsIgnoreCase("pcmu")||str.equalsIgnoreCase("g711u"))
    					{
    						fHasG711=true;
    						
    						if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "PCMU/8000", 0, 0, 0) != 0)
    				    		continue;
    					}
    					else if(!fWithVideo)//other codecs are only offered without video
    					{
    						if (str.equalsIgnoreCase("ilbc"))
    						{
    							if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "iLBC/8000", 30, 0, 0) != 0)
    					    		continue;
    						} 
    						else
    						{
    							if (str.equalsIgnoreCase("amr-wb")||str.equalsIgnoreCase("amrwb"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "AMR-WB/16000", 16, 0, 0) != 0)
    						    		continue;
    								
    							}
    							else if (str.equalsIgnoreCase("g729"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G729/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("SPEEX"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "SPEEX/16000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g729d"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G729D/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g729e"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G729E/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g7291"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G7291/16000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g723"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G723/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g7221"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G7221/16000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("isac"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "ISAC/16000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("gsm"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "GSM/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else
    								continue;
    						}
    					} 
    					else
    						continue;
    					
    					fNextPayloadID++;
					}
				}
			}
			
			// With no usable codec, or only the forced OPUS, the stored list is reset to the
			// default and the codecs are rebuilt once. The second pass compares equal to the
			// default and does not recurse again. This also replaces the user's stored list.
			if(fNextPayloadID==0 || (fNextPayloadID==1 && fHasOpus))
			{//reselect a Default CodecList
				setCustomCodecLst("g722,SPEEX,PCMU,PCMA,GSM");
				
				if(!getCustomCodecLst(false).equalsIgnoreCase(strCodecLst))
				{
					_EnableCodecList(fWithVideo);
					return;
				}
			}
			
			// Needs room for two entries. For example, with 8 slots used, 8 + 2 is not below 10
			// and nothing is added.
			if(fNextPayloadID+2<10 && !fHasG711)
			{//always offer G.711 when the list has none
    			if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "PCMA/8000", 0, 0, 0) == 0)
    				fNextPayloadID++;
    			
    			if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "PCMU/8000", 0, 0, 0) == 0)
    				fNextPayloadID++;
			}
			
			// Remaining audio slots are written as disabled with an empty name, so codecs from a
			// previous list are removed.
			while(fNextPayloadID<10)
				fAmSipTask.amcodecinfomodify(fNextPayloadID++, 0, "", 0, 0, 0);

			fAmSipTask.amcodecattrmodify(0, 0);
	
			
			fNextPayloadID=0;
			
			// Video codecs are offered only when non-secure video is allowed; VP8, H264 and
			// H263-1998 take the next slots in that order.
			if(getVideoEnable(false))
			{
				if(fAmSipTask.amvideocodecinfomodify(fNextPayloadID, 1, "VP8/90000",0,0,0)==0)
					fNextPayloadID=1;
				
				if(fAmSipTask.amvideocodecinfomodify(fNextPayloadID, 1, "H264/90000",1,31,224)==0)
					fNextPayloadID++;
				
				if(fAmSipTask.amvideocodecinfomodify(fNextPayloadID, 1, "H263-1998/90000",0,0,0)==0)
					fNextPayloadID++;

				// A non-zero return from the attribute call (64,64 in low-bit-rate mode, else
				// 128,128) turns video capability off and clears every video slot.
				if((fInLowBitRateMode ? fAmSipTask.amvideocodecattrmodify(64, 64)
						: fAmSipTask.amvideocodecattrmodify(128, 128))!=0)
				{//video codecs are all disabled when the stack has no video support
					fVideoCapability=false;
					Log.e("softphone", "Video Capability wanted but not available in SIP Stack lib");
					fNextPayloadID=0;
				}
			}
			
			// Disables the rest of the 5 video slots, or all of them when video is off or the
			// attribute call failed.
			while(fNextPayloadID<5)
				fAmSipTask.amvideocodecinfomodify(fNextPayloadID++, 0, "", 0, 0, 0);
		}
	}
	
	/**
	 * The two calls differ only in the first argument, which follows fEnable; the other values are
	 * a fixed set. Nothing happens before the stack is initialised.
	 */
	private void _AudioFilter(boolean fEnable)
	{
		if(fAmSipTask!=null && fInited)
		{
			if (fEnable)
				fAmSipTask.amoptionenablewebrtcapm2(1, 1, 0, 3, 1,
						1, 3, 1, 1, 3, 9, 1, 0, 1, 0.0, 1, 1,
						1, 0, 1, 0, 1.0);
			else
				fAmSipTask.amoptionenablewebrtcapm2(0, 1, 0, 3, 1,
						1, 3, 1, 1, 3, 9, 1, 0, 1, 0.0, 1, 1,
						1, 0, 1, 0, 1.0);
		}
	}
	
	/**
	 * Scans for AVC media codecs on a new thread when forced, or when hardware is wanted and its
	 * list is still empty. If msecInitTime is at least 20 and hardware is wanted, it then polls
	 * codec_loaded every 20 ms, at most msecInitTime/20 times. Example: 40 gives at most two 20 ms
	 * waits. The caller goes on even if loading has not finished.
	 */
	private void configureH264Hardware(boolean fForceMediaCodecUse,int msecInitTime) 
	{
		if(fForceMediaCodecUse || (AmsipMediaCodecFinder.AvcEncoders.isEmpty() && fVideoH264EncHwd) || (AmsipMediaCodecFinder.AvcDecoders.isEmpty() && fVideoH264DecHwd))
		{
			new Thread(() ->
			{
				try
				{
					AmsipMediaCodecFinder.ListAllMediaCodec("video/avc",1,fVideoH264EncHwd,fVideoH264DecHwd);
				}
				catch (Exception e)
				{
					Log.d(tag,e.getMessage());
				}
			}).start();
			
			//wait by steps of 20ms for the codec list to be loaded
			if((msecInitTime>=20) && !AmsipMediaCodecFinder.codec_loaded && (fVideoH264EncHwd ||fVideoH264DecHwd))
			{
				try
				{
					int maxWaitToLoad=msecInitTime/20;
					
					while((!AmsipMediaCodecFinder.codec_loaded) && (maxWaitToLoad>0))
					{
						Thread.sleep(20L);
						maxWaitToLoad--;
					}
				}
				catch (Exception e)
				{
					Log.d(tag,e.getMessage());
				}
			}	
		}
	}

    /**
     * Registers the MediaCodec H.264 encoder and decoder with the stack when the scan found any,
     * and picks the first codec listed for each. It then orders the H.264 filters with options
     * 1023 and 1024: the hardware filter goes under 1023 and the software ones under 1024 when
     * hardware is wanted and a codec was picked, and the other way round otherwise. Nothing is
     * configured until codec_loaded is true.
     */
    private void setupPreferenceH264Filter() {

        // Cleared first, so a scan that found nothing leaves no codec from an earlier run
        // selected.
        MSH264AHEncoder.mMediaCodecInfo = null;
        MSH264AHDecoder.mMediaCodecInfo = null;
        if (AmsipMediaCodecFinder.codec_loaded) {
            if (!AmsipMediaCodecFinder.AvcEncoders.isEmpty()) {
                //register
                int ret = fAmSipTask.registermsh264mediaencoder(Build.VERSION.SDK_INT);
                if (ret >= 0) {
                    Log.i("softphone", "MediaCodec Encoder H264 available!");
                }
                //select profile (only the default profile is used)
                String selected = "default";
                if (!"default".equalsIgnoreCase(selected)) {
                    Log.i("softphone", "MSH264AHEncoder H264 preference = " + selected);
                    for (int i = 0; i < AmsipMediaCodecFinder.AvcEncoders.size(); i++) {
                        String colorstr = "?";

                        AmsipMediaCodecInfo p = AmsipMediaCodecFinder.AvcEncoders.get(i);

                        if (p.mColorFormat == 19) {
                            colorstr = "YUV";
                        } else if (p.mColorFormat == 20) {
                            colorstr = "YUVPP";
                        } else if (p.mColorFormat == 21) {
                            colorstr = "NV12";
                        } else if (p.mColorFormat == 39) {
                            colorstr = "YUVPPS";
                        } else if (p.mColorFormat == 0x7F000100) {
                            colorstr = "TIYUVPSP";
                        } else if (p.mColorFormat == 0x7F000001) {
                            colorstr = "TIYUVPSPI";
                        } else if (p.mColorFormat == 0x7FA30C00) {
                            colorstr = "QYUVSP";
                        }
                        //check if this profile is the selected one
                        if ((p.getName() + "(" + colorstr + ")").equalsIgnoreCase(selected)) {
                            MSH264AHEncoder.mMediaCodecInfo = p;
                            Log.i("softphone", "MSH264AHEncoder H264 selected = " + MSH264AHEncoder.mMediaCodecInfo.getName() + " (" + MSH264AHEncoder.mMediaCodecInfo.mColorFormat + ")");
                            break;
                        }
                    }
                } else { //default avc profile selected
                    // The first encoder in the scan result is used.
                    MSH264AHEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
                    Log.i("softphone", "MSH264AHEncoder H264 default selected = " + MSH264AHEncoder.mMediaCodecInfo.getName() + " (" + MSH264AHEncoder.mMediaCodecInfo.mColorFormat + ")");
                }
            }

            if (!AmsipMediaCodecFinder.AvcDecoders.isEmpty()) {
                //register
                int ret = fAmSipTask.registermsh264mediadecoder(Build.VERSION.SDK_INT);
                if (ret >= 0) {
                    Log.i("softphone", "MediaCodec Decoder H264 available!");
                }
                //select profile (only the default profile is used)
                String selected = "default";

                if (!"default".equalsIgnoreCase(selected)) {
                    Log.i("softphone", "MSH264AHDecoder H264 preference = " + selected);
                    for (int i = 0; i < AmsipMediaCodecFinder.AvcDecoders.size(); i++) {
                        String colorstr = "?";

                        AmsipMediaCodecInfo p = AmsipMediaCodecFinder.AvcDecoders.get(i);

                        if (p.mColorFormat == 19) {
                            colorstr = "YUV";
                        } else if (p.mColorFormat == 20) {
                            colorstr = "YUVPP";
                        } else if (p.mColorFormat == 21) {
                            colorstr = "NV12";
                        } else if (p.mColorFormat == 39) {
                            colorstr = "YUVPPS";
                        } else if (p.mColorFormat == 0x7F000100) {
                            colorstr = "TIYUVPSP";
                        } else if (p.mColorFormat == 0x7F000001) {
                            colorstr = "TIYUVPSPI";
                        } else if (p.mColorFormat == 0x7FA30C00) {
                            colorstr = "QYUVSP";
                        }
                        //check if this profile is the selected one
                        if ((p.getName() + "(" + colorstr + ")").equalsIgnoreCase(selected)) {
                            MSH264AHDecoder.mMediaCodecInfo = p;
                            Log.i("softphone", "MSH264AHDecoder Decoder H264 selected = " + p.getName() + " (" + p.mColorFormat + ")");
                            break;
                        }
                    }
                } else { //default avc profile selected
                    MSH264AHDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
                    Log.i("softphone", "MSH264AHDecoder H264 default selected = " + MSH264AHDecoder.mMediaCodecInfo.getName() + " (" + MSH264AHDecoder.mMediaCodecInfo.mColorFormat + ")");
                }
            }

            if (fVideoH264EncHwd && MSH264AHEncoder.mMediaCodecInfo != null) {
                fAmSipTask.amoptionsetoptionstring(1023, "MSH264AHEnc");
                fAmSipTask.amoptionsetoptionstring(1024, "MSX264Enc");
                fAmSipTask.amoptionsetoptionstring(1024, "MSOPENH264Enc");
            } else {
                fAmSipTask.amoptionsetoptionstring(1024, "MSH264AHEnc");
                fAmSipTask.amoptionsetoptionstring(1023, "MSX264Enc");
                fAmSipTask.amoptionsetoptionstring(1023, "MSOPENH264Enc");
            }

            if (fVideoH264DecHwd && MSH264AHDecoder.mMediaCodecInfo != null) {
                fAmSipTask.amoptionsetoptionstring(1023, "MSH264AHDec");
            } else {
                fAmSipTask.amoptionsetoptionstring(1024, "MSH264AHDec");
            }
        }
    }

    // pProtocol bits: 0x100 = TLS signalling, 0x1 = SRTP, 0xF0 = ICE
    private boolean _InitAmSipNetwork(final int pProtocol) {

        // Starts the transport once per stack life (TLS or TCP) and records the protocol. Options
        // and the event thread are set up only while the network is up and the requested protocol
        // equals the one it started with, so a terminal asking for another protocol gets false.
        // Each successful call applies all options again and starts the stack thread with fOnRun.
        // A NullPointerException also gives false.
        boolean nStarted = false;
        try {
            if (fAmSipTask != null) {

                String transport = "";
                String agentName = "";
                int network_ret = 0;

                if (!fNetworkstarted) {
                    //transport
                    if ((pProtocol & 0x100) != 0) {
                        transport = "TLS";
                    } else {
                        transport = "TCP";
                    }
                    network_ret = fAmSipTask.amnetworkstart(transport, 0);
                    fNetworkstarted = network_ret >= 0;

                    // Recorded even when the start failed. fNetworkstarted is still false then, so
                    // the next call tries again.
                    this.fNetworkstartedAsSecure = pProtocol;
                }
                if (fNetworkstarted && this.fNetworkstartedAsSecure == pProtocol) {
                    //agent
                    if (fAgentName != null && !fAgentName.isEmpty()) {
                        agentName = fAgentName;
                    } else {
                        // Built user agent: app name and version with spaces turned into
                        // underscores, joined with the stack version; "My App" becomes "My_App".
                        agentName = "VoicePad-" + fAppName.replace(' ', '_') + "_" + fAppVersion.replace(' ', '_') + "/" + fAmSipTask.amoptiongetversion() + "/" + "mobile-a";
                    }

                    //All Parameter
                    fAmSipTask.amoptionsetuseragent(agentName);

                    // Configures codecs without the video OPUS rule. On terminal start,
                    // DoOnCallEvent calls _EnableCodecList again with the terminal's
                    // advanced-codec flag right after this.
                    _EnableCodecList(false);

                    fAmSipTask.amoptionselectinsoundcard(0);
                    fAmSipTask.amoptionselectoutsoundcard(0);

                    fAmSipTask.amoptionenableechocanceller(0, 0, 0);
                    fAmSipTask.amoptionsetvolumegain(1.0f, (float) 0.95);
                    fAmSipTask.amoptionsetjittermode(-40);
                    fAmSipTask.amoptionvideosetjittermode(-20);

                    fAmSipTask.amoptionsetaudiooptioninteger(5000, 32000);

                    // The filter is on at network start only in ALWAYS mode; SPEAKER_ONLY and NONE
                    // leave it off here.
                    _AudioFilter(fAudioFilterMode == AUDIO_FILTER_MODE_ALWAYS);

                    fAmSipTask.amoptionsetaudiooptioninteger(5021, 1);

                    fAmSipTask.amoptionsetoptioninteger(1025, 0);

                    fAmSipTask.amoptionsetoptioninteger(1031, 0);

                    fAmSipTask.amoptionsetoptioninteger(2006, 1);

                    fAmSipTask.amoptionsetoptioninteger(1002, 1);

                    fAmSipTask.amoptionsetoptioninteger(2004, fIPMode);

                    fAmSipTask.amoptionsetoptioninteger(1005, 0);
                    fAmSipTask.amoptionsetoptioninteger(1003, 1);
                    fAmSipTask.amoptionsetoptioninteger(1006, 0);

                    fAmSipTask.amoptionsetoptioninteger(1035, 0);
                    fAmSipTask.amoptionsetoptioninteger(1201, 90);

                    //TLS
                    if ((pProtocol & 0x100) != 0) {
                        // Applies the TLS version exclusions from setSIPTLSMinVersionMode together
                        // with a fixed cipher string.
                        fAmSipTask.amoptionsettlscertificate(null, null, null, null, "HIGH:-COMPLEMENTOFDEFAULT", fSIPTLSFlags, 0);
                        fAmSipTask.amoptionsetoptioninteger(0, 0);
                    }//TLS
                    //RTPAVP
                    if ((pProtocol & 0x1) != 0) {
                        // The SRTP bit selects the secure RTP profile for both options 1014 and
                        // 1015.
                        fAmSipTask.amoptionsetoptionstring(1014, "RTP/SAVP");
                        fAmSipTask.amoptionsetoptionstring(1015, "RTP/SAVP");
                    } else {
                        fAmSipTask.amoptionsetoptionstring(1014, "RTP/AVP");
                        fAmSipTask.amoptionsetoptionstring(1015, "RTP/AVP");
                    }//RTPAVP

                    fAmSipTask.amoptionsetoptionstring(1203, "100rel, replaces, timer");
                    fAmSipTask.amoptionenablesessiontimers(90); //90s session timers
                    fAmSipTask.amoptionsetinitialaudioport(0);
                    fAmSipTask.amoptionsetallowedmethods("INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE");
                    fAmSipTask.amoptionsetaudiodscp(46);
                    fAmSipTask.amoptionsetoptioninteger(1001, 50000);

                    //ICE
                    if ((pProtocol & 0xF0) != 0) {
                        fAmSipTask.amoptionsetoptioninteger(9001, 1);
                    } else {
                        // Without ICE, getInternalVideoPort chooses the port and already sends it
                        // as option -1000; here it is set once more.
                        fAmSipTask.amoptionsetoptioninteger(9001, 0);
                        fAmSipTask.amoptionsetoptioninteger(-1000, getInternalVideoPort());
                    }//!ICE
                    //Video
                    if (getVideoEnable(false)) {
                        // Video filters are set only when non-secure video is allowed. The forced
                        // H.264 scan may block this thread for up to 40 ms.
                        Log.i("softphone", "VideoHardware wanted: " + fVideoH264EncHwd);
                        fAmSipTask.amoptionsetoptionstring(1023, "MSVideoOutGlAndroid");
                        fAmSipTask.amoptionsetoptionstring(1024, "MSVideoOutAndroid");

                        //default parameters
                        configureH264Hardware(true, 40);
                        setupPreferenceH264Filter();
                    }
                    //!Video
                    nStarted = true;
                }
                //ThreadRun
                if (nStarted) {
                    // The first quality check is due one second after start. start receives
                    // fOnRun, the Handler the stack posts its events to.
                    fTimerCheckQuality = _TimerStart(sDelayCheckQuality);
                    fAmSipTask.start(fOnRun);
                }
            }
        } catch (NullPointerException ex) {
            nStarted = false;
            Log.d(tag, "_InitAmSipNetwork failed due to npe");
        }
        return nStarted;
    }

    /**
     * Tells the terminal there is no network and, unless a wait is already running, decides
     * whether to wait for the link to come back. A running terminal waits the shorter of its
     * expiry and 11 s: expiry 60 gives 11 s, expiry 5 gives 5 s. A stopped terminal or an expiry
     * of 0 gets an immediate timeout error. When it waits, the user alert point is 2 s later and
     * the system listener is told.
     */
    private void _NetworkError(SoftphoneTerminal pUserInfos, final int pCode, final String pErrorInfo) {
        pUserInfos.sendEvent(null, null, AmSipCall.sSessionEvent.eSession_NoNetwork);
        if (fWaitingNetwork == 0) {
            if (pUserInfos.getConnexionStatus() == SoftphoneTerminal.sCnxStatus.eStatus_Run) {
                int nRegisterExpire = pUserInfos.RegisterExpireInS();
                if (nRegisterExpire > 0) {
                    if (nRegisterExpire > sDelayHandOver) {
                        fWaitingNetwork = _TimerStart(sDelayHandOver);
                    } else {
                        fWaitingNetwork = _TimerStart(nRegisterExpire);
                    }
                } else {
                    _ResetWaitingNetwork(false);
                }
            } else {
                _ResetWaitingNetwork(false);
            }
            Log.w("SIP", "Network _NetworkError. fWaitingNetwork:" + fWaitingNetwork);
            if (fWaitingNetwork == 0) {
                pUserInfos.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_TimeOut, pCode, pErrorInfo);
            } else {
                fWaitingNetworkDelayAlert = _TimerStart(2);
                if (fSoftphoneSystemListener != null) {
                    fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eNetworkEvent);
                }
            }
        }
    }

    private void _ResetWaitingNetwork(final boolean pNotify) {
        if (fWaitingNetwork != 0) {
            fWaitingNetwork = 0;
            fWaitingNetworkDelayAlert = 0;
            _updateTone();
            if (fSoftphoneSystemListener != null && pNotify) {
                fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eNetworkEvent);
            }
        }
    }

    /**
     * Handles one registration event for the terminal that owns the registration id: what 0 is
     * success, what 1 failure. The granted expiry is searched in order: the response Expires
     * header, the expires parameter of the response Contact that matches the request Contact, the
     * highest expires among all response Contacts, then the request Expires. A positive value
     * marks the terminal running unless it is stopped; 0 marks it stopped.
     */
    private void onAmsipRegistrationEvent(Message msg, final int pRegisterId) {
        if (msg.what >= 0) {
            SoftphoneTerminal vUserInfo = this.findSoftphoneTerminalByRegisterID(pRegisterId);
            if (vUserInfo != null) {
                long lEvtHandle = 0;
                if (msg.obj != null) {
                    lEvtHandle = (Long) msg.obj;
                }
                String lErrorInfo = fAmSipTask.ameventgetreason(lEvtHandle);
                final int lErrorCode = fAmSipTask.ameventgetstatuscode(lEvtHandle);
                // These two response headers are stored for terminals that unregister only at
                // sign-out; the success branch stores them again.
                if (vUserInfo.isUnregisterAtSignOutOnly()) {
                    vUserInfo.setServerUserAgent(fAmSipTask.ameventgetresponseheader(lEvtHandle, "user-agent", 0));
                    vUserInfo.setSwyxPnsVersion(fAmSipTask.ameventgetresponseheader(lEvtHandle, "x-ippbxpnsrv", 0));
                }
                switch (msg.what) {
                    case 0:
                        _ResetWaitingNetwork(true);
                        vUserInfo.registerSuccessReceived();

                        if (fAmSipTask == null) {
                            Log.e("Softphone Engine", "fAmSipTask==null ; bad state");
                            return;
                        }
                        String lRegisterExpire = fAmSipTask.ameventgetresponseheader(lEvtHandle, "expires", 0);
                        int lRegisterExpireInt = 0, lResponseExpire = 0;
                        if (vUserInfo.isUnregisterAtSignOutOnly()) {
                            vUserInfo.setServerUserAgent(fAmSipTask.ameventgetresponseheader(lEvtHandle, "user-agent", 0));
                            vUserInfo.setSwyxPnsVersion(fAmSipTask.ameventgetresponseheader(lEvtHandle, "x-ippbxpnsrv", 0));
                        }
                        if (lRegisterExpire == null || lRegisterExpire.length() == 0) {
                            //no expires header: look for it in the contact headers
                            //extract the uri of the request contact
                            String lContactResponse = null;
                            // Reduces the request Contact to its bare URI, so "<sip:u@h;ob>;+x"
                            // becomes "sip:u@h" for comparison with each response Contact.
                            String lContactRequest = fAmSipTask.ameventgetrequestheader(lEvtHandle, "contact", 0);
                            if (lContactRequest != null) {
                                int lRequestStart = lContactRequest.indexOf('<');
                                int lRequestEnd = lContactRequest.indexOf('>');
                                if (lRequestStart >= 0 && lRequestEnd > lRequestStart) {
                                    lContactRequest = lContactRequest.substring(lRequestStart + 1, lRequestEnd);
                                }
                                if (lContactRequest.contains(";")) {
                                    lContactRequest = lContactRequest.substring(0, lContactRequest.indexOf(';'));
                                }
                            }

                            //walk through the response contacts until none is left
                            int nContact = 0;
                            // Reads Contact headers by index until one is missing, malformed or
                            // has no expires parameter. For "<sip:u@h>;expires=300;q=1" the URI
                            // "sip:u@h" and the value "300" are taken.
                            do {
                                lContactResponse = fAmSipTask.ameventgetresponseheader(lEvtHandle, "contact", nContact++);
                                if (lContactResponse != null && !lContactResponse.isEmpty()) {
                                    int lResponseStart = lContactResponse.indexOf('<');
                                    int lResponseEnd = lContactResponse.indexOf('>');
                                    if (lResponseStart < 0 || lResponseEnd <= lResponseStart) {
                                        lContactResponse = null;//invalid data
                                    } else {
                                        String lContactInfo = lContactResponse.substring(lResponseStart);
                                        //extract uri between <>
                                        String lContactExpire = lContactResponse.substring(lResponseStart + 1, lResponseEnd);
                                        if (lContactExpire.contains(";")) {
                                            lContactExpire = lContactExpire.substring(0, lContactExpire.indexOf(';'));
                                        }
                                        if (!lContactInfo.isEmpty()) {
                                            //extract contact>
                                            lContactInfo = lContactResponse.substring(lResponseEnd);
                                            if (lContactInfo.contains("expires=")) {
                                                lContactResponse = lContactInfo.substring(lContactInfo.indexOf("expires=") + 8);
                                                if (lContactResponse.contains(";")) {
                                                    lContactResponse = lContactResponse.substring(0, lContactResponse.indexOf(";"));
                                                }
                                                try {
                                                    // A Contact whose URI matches sets the result
                                                    // directly. The highest value parsed is kept for
                                                    // when none matches. A value that is not a number
                                                    // only skips that Contact's parse.
                                                    if (lContactExpire.equalsIgnoreCase(lContactRequest)) {
                                                        lRegisterExpire = lContactResponse;
                                                    }
                                                    //keep the highest value
                                                    lRegisterExpireInt = Integer.parseInt(lContactResponse);
                                                    if (lRegisterExpireInt >= 0 && lRegisterExpireInt > lResponseExpire) {
                                                        lResponseExpire = lRegisterExpireInt;
                                                    }
                                                } catch (Exception e) {
                                                    Log.d(tag, e.getMessage());
                                                }
                                            } else {
                                                lContactResponse = null;//invalid data
                                            }
                                        }//!extract contact>
                                    }
                                }
                            } while (lContactResponse != null);
                        }
                        if (lRegisterExpire == null || lRegisterExpire.isEmpty()) {
                            if (lResponseExpire > 0) {
                                lRegisterExpire = Integer.toString(lResponseExpire);
                            }
                        }

                        //fall back to the request expires header
                        if (lRegisterExpire == null || lRegisterExpire.isEmpty()) {
                            lRegisterExpire = fAmSipTask.ameventgetrequestheader(lEvtHandle, "expires", 0);
                        }
                        if (lRegisterExpire != null && !lRegisterExpire.isEmpty()) {
                            try {
                                // A value that is not a number is ignored and leaves the
                                // terminal's status unchanged.
                                lRegisterExpireInt = Integer.parseInt(lRegisterExpire);
                                if (lRegisterExpireInt > 0) {
                                    vUserInfo.setExpireInterval(lRegisterExpireInt);
                                    if (vUserInfo.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                                        vUserInfo.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Run);
                                    }
                                } else {
                                    vUserInfo.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Stop);
                                }

                            } catch (Exception e) {
                            }
                        } else {
                            // No expiry found anywhere: the terminal's current interval is written
                            // back and the terminal is treated as running.
                            vUserInfo.setExpireInterval(vUserInfo.getExpireInterval());
                            if (vUserInfo.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                                vUserInfo.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Run);
                            }
                        }
                        break;
                    case 1:
                        // Status 0 goes to _NetworkError; other codes map to login-failure,
                        // refused or general errors.
                        if (lErrorInfo == null) {
                            lErrorInfo = "Timeout";
                        }
                        if (lErrorCode == 0) {
                            _NetworkError(vUserInfo, lErrorCode, lErrorInfo);
                        } else {
                            switch (lErrorCode) {
                                case 401: // Unauthorized
                                case 408: // Request Timeout
                                    // incLoginFail decides whether another attempt is allowed; the
                                    // login error is reported only when it returns false.
                                    if (!vUserInfo.incLoginFail()) {
                                        vUserInfo.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_LoginFail, lErrorCode, lErrorInfo);
                                    }
                                    break;
                                case 423: {
                                    // A 423 carries a minimum interval. The value is read after
                                    // its first 13 characters, the length of "Min-Expires: ", so
                                    // "Min-Expires: 120" gives 120, which becomes the new expiry
                                    // if positive.
                                    String lMinExpires = fAmSipTask.ameventgetresponseheader(lEvtHandle, "min-expires", 0);
                                    if (lMinExpires != null && !lMinExpires.isEmpty()) {
                                        if (lMinExpires.length() > 13) {
                                            lMinExpires = lMinExpires.substring(13);
                                        }
                                        int lRegisterExpiresInt = -1;
                                        try {
                                            lRegisterExpiresInt = Integer.parseInt(lMinExpires);
                                        } catch (Exception e) {
                                        }
                                        if (lRegisterExpiresInt > 0) {
                                            vUserInfo.setExpireInterval(lRegisterExpiresInt);
                                        }
                                    }
                                    break;
                                }
                                case 403:
                                    vUserInfo.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_Refused, lErrorCode, lErrorInfo);
                                    break;
                                case 404:
                                    vUserInfo.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_LoginFail, lErrorCode, lErrorInfo);
                                    break;
                                default:
                                    vUserInfo.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_Misc, lErrorCode, lErrorInfo);
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Only values 0, 1 and 2 count as video present in the request; the response check below uses
     * the same range.
     */
    private boolean _evtHaveRTPVideoInRequest(long pEvtHandle) {
        final int vDirInt = fAmSipTask.ammessagegetrequestvideortpdirection(pEvtHandle);
        return (vDirInt >= 0 && vDirInt < 3);
    }

    private boolean _evtHaveRTPVideoInResponse(long pEvtHandle) {
        final int vDirInt = fAmSipTask.ammessagegetresponsevideortpdirection(pEvtHandle);
        return (vDirInt >= 0 && vDirInt < 3);
    }

	/**
	 * Dispatches one call event. It finds the terminal (owner of the session with this cid, else
	 * the terminal whose login plus community matches the request user, else the list head). Then
	 * it either creates a call for a new INVITE (what 2) or updates the existing session and acts
	 * on the event code. Returns -1 when there is no event handle, no terminal or an exception,
	 * and 0 otherwise.
	 */
	private int onAmsipCallEvent(Message iMessage) {
        try {
                long evt = 0;
                if (iMessage.what >= 0 && iMessage.obj != null)
                    evt = (Long) iMessage.obj;
                if (evt == 0) {
                    return -1;
                }
                int tid = fAmSipTask.ameventgettid(evt);
                int did = fAmSipTask.ameventgetdid(evt);
                int cid = fAmSipTask.ameventgetcid(evt);
                int status = fAmSipTask.ameventgetstatuscode(evt);
                // CallLineID is read from the request first, then from the response. Its first 12
                // characters, the length of "CallLineID: ", are dropped.
                String CallLineID = fAmSipTask.ameventgetrequestheader(evt, "CallLineID", 0);
                if (CallLineID == null || CallLineID.isEmpty()) {
                    CallLineID = fAmSipTask.ameventgetresponseheader(evt, "CallLineID", 0);
                }
                if (CallLineID != null && CallLineID.length() > 11) {
                    CallLineID = CallLineID.substring(12);
                }
                AmSipCall.AmSipSession mySession = findSessionByCID(cid);
                SoftphoneTerminal tm = null;
                if (mySession != null) {
                    tm = mySession.getAmSipCall().getTerminalOwner();
                } else {
                    Log.d(tag,"mySession is null");
                }
                if (tm == null) {
                    String userName = fAmSipTask.ameventgetrequestusername(evt);
                    if (userName != null) {
                        tm = findSoftphoneTerminalByUserName(userName);
                    }
                    if (tm == null) {
                        tm = fTerminalLst;
                    }
                }
                if (tm == null) {
                    Log.e(tag, "onAmSipCallEvent action is skipped because TERMINAL is null " + iMessage);
                    return -1;
                }
                AmSipCall.AmSipSession mySESSION = tm.getSession(did, tid, cid, false, CallLineID);
                if( mySESSION == null) {
                    if (iMessage.what == 2) {
                        // THIS IS A NEW INVITE
                        AmSipCall myCall = tm.newAmSipCall(cid, did, tid, false, false, "", CallLineID, false);
                        mySESSION = myCall.getSessionByDID(did, tid, cid, true, CallLineID);
                        if (mySESSION != null) {
                            mySESSION.setWaitAnswer(true);
                            String from = fAmSipTask.ameventgetrequestheader(evt, "from", 0);
                            mySESSION.setPeerNameRaw(from);
                            String request_uri = fAmSipTask.ameventgetrequestheader(evt, "service-info", 0);
                            mySESSION.setServiceInfoRaw(request_uri);

                            String answerMode = fAmSipTask.ameventgetrequestheader(evt, "answer-mode", 0);
                            boolean bRingingOrAlreadyInCall = false;
                            // Both branches send 180. Only an answer-mode of "auto" also makes the
                            // session answer; only the other branch may start video and raise
                            // Ringing.
                            if (answerMode !=null && answerMode.equals("auto")) {
                                fAmSipTask.amsessionanswer(tid, did, 180, 0);
                                mySESSION.NeedAnswer();
                            } else {
                                fAmSipTask.amsessionanswer(tid, did, 180, 0);
                                bRingingOrAlreadyInCall = true;
                                Log.e("softphone","RINGING");
                            }
                            if (bRingingOrAlreadyInCall) {
                                if (getVideoEnable(false) && _evtHaveRTPVideoInRequest(evt)) {
                                    mySESSION.startVideoHard(true, true);
                                }
                                // With ICE bits set, Ringing is not raised here; the what 16
                                // branch raises it from an UPDATE while the session still waits
                                // for an answer.
                                if((fNetworkstartedAsSecure & 0x0F0) ==0) {
                                    Log.e("softphone","send event ringing");
                                    mySESSION.setSessionEvent(AmSipCall.sSessionEvent.eSession_Ringing);
                                }
                            }
                            mySESSION.updateFromEvt(evt);
                        } else {
                            // A new call that yields no session is refused with 480.
                            fAmSipTask.amsessionanswer(tid, did, 480, 0);
                            Log.e(tag, "SKIP INVITE mySESSION is null");
                        }
                    } else {
                        Log.e("softphone", "onAmSipCallEvent: can not find session, and event is not an INVITE");
                        return 0;

                    }
                } else {
                    // EXISTING DIALOG
                    mySESSION.updateFromEvt(evt);
                    if (CallLineID != null && !CallLineID.isEmpty()) {
                        mySESSION.setCallLineID(CallLineID);
                    }

                    switch (iMessage.what) {
                        case 21:
                        // Both codes free the session.
                        case 22: {
                            mySESSION.Free();
                        }
                        break;
                        case 16:
                            if (mySESSION != null) {
                                // The session's failure handling runs first. A BYE then frees the
                                // session at once, and an UPDATE while ringing with ICE raises the
                                // Ringing event held back at INVITE time.
                                mySESSION.RequestFailure(true);
                            }
                            {
                                String method = fAmSipTask.ameventgetmethod(evt);

                                if (method.equalsIgnoreCase("BYE")) {
                                    mySESSION.Free();
                                    return 0;
                                }
                                if (method.equalsIgnoreCase("REFER") && status == 202) {
                                    // accepted REFER: nothing to do
                                } else if (method.equalsIgnoreCase("UPDATE") && mySESSION.getWaitAnswer()) {
                                    boolean networkOk = (fNetworkstartedAsSecure & 0x0F0) != 0;
                                    if (networkOk) {
                                        mySESSION.setSessionEvent(AmSipCall.sSessionEvent.eSession_Ringing);
                                    }
                                }

                            }
                            break;

                        case 3: {
                            String preferredIdentity = fAmSipTask.ameventgetrequestheader(evt, "P-Preferred-Identity", 0);
                            if (preferredIdentity != null && !preferredIdentity.isEmpty()) {
                                // Takes the text between "sip:" and "@" only to check that it is
                                // not empty; the whole header becomes the peer name. "<sip:100@h>"
                                // gives "100", so the header is used.
                                int startIndex = preferredIdentity.indexOf("sip:") + "sip:".length();
                                int endIndex = preferredIdentity.indexOf("@");
                                String identity = (endIndex >= startIndex) ? preferredIdentity.substring(startIndex, endIndex) : "";
                                if (!identity.isEmpty()) {
                                    Log.d("EXOSIP_CALL_REINVITE", "Setting peer name to " + preferredIdentity);
                                    mySESSION.setPeerNameRaw(preferredIdentity);
                                }
                                mySESSION.updateEvt(evt);
                            }
                            // Video follows each such request: it starts when video is allowed and
                            // the request carries video, and stops otherwise.
                            if (getVideoEnable(false) && _evtHaveRTPVideoInRequest(evt)) {
                                mySESSION.startVideo(true);
                            } else {
                                mySESSION.stopVideo();
                            }
                        }
                        break;
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            // handled records that an error was already set. checkClosedSession is
                            // false for 302 and 408, so the what 9 re-check below is skipped for
                            // them.
                            boolean handled = false;
                            // 302 and 408 are fully handled by the first step
                            boolean checkClosedSession = true;
                            int codeAsString = status;
                            String codeAsText = fAmSipTask.ameventgetreason(evt);
                            if (codeAsText == null)
                                codeAsText = "Timeout - No Answer (NoNetwork?)";
                            switch (codeAsString) {
                                case 0:
                                    _NetworkError(mySESSION.getAmSipCall().getTerminalOwner(), codeAsString, codeAsText);
                                    handled = true;
                                    break;
                                case 302: // REDIRECT MOVED
                                {
                                    String connectWithID = fAmSipTask.ameventgetresponseheader(evt, "X-ConnectWithID", 0);
                                    // Drops the header name plus ": " (its length plus 2) to keep
                                    // only the ID.
                                    if (connectWithID != null && connectWithID.length() > 2 + "X-ConnectWithID".length()) {
                                        connectWithID = connectWithID.substring(2 + "X-ConnectWithID".length());
                                    }
                                    if (connectWithID != null) {
                                        String contact = fAmSipTask.ameventgetresponseheader(evt, "contact", 0);
                                        if (contact == null) {
                                            contact = fAmSipTask.ameventgetresponseheader(evt, "m", 0);
                                        }
                                        SoftphoneTerminal terminal = mySESSION.getAmSipCall().getTerminalOwner();
                                        SoftphoneTerminal anotherTerminal = getTerminalByLogin(connectWithID);
                                        // Vibrates when the redirect moves the call to a different
                                        // terminal, then hands the contact to the session and
                                        // frees the session.
                                        if (terminal != anotherTerminal) {
                                            _tonePlayReferToNewTerminal();
                                        }

                                        mySESSION.wantReferTo(contact, connectWithID);
                                        mySESSION.Free();
                                    }
                                    checkClosedSession = false;
                                }
                                break;
                                case 408:
                                    mySESSION.setSessionError(codeAsString, codeAsText, true);
                                    handled = true;
                                    checkClosedSession = false;
                                    break;

                            }
                            // For what 9 the session is looked up again because it may be gone.
                            // 480 and 486 set nothing, 487 sets an error only if the session is
                            // not being destroyed, and 401 and 407 only when RequestFailure(false)
                            // returns true.
                            if (checkClosedSession && iMessage.what == 9) {
                                mySESSION = tm.getSession(did, tid, cid, false, CallLineID);
                                if (mySESSION == null) {
                                    _updateTone();
                                } else {
                                    switch (status) {
                                        case 480:// REQUEST PROCESSED BUT TEMPORARLY UNAVAILBLE
                                        case 486:
                                            break;
                                        case 481:// CALL LEG DONT EXIST
                                            mySESSION.setSessionError(status, codeAsText, true);
                                            handled = true;
                                            break;
                                        case 487:
                                            if (!mySESSION.getInDestroy()) {
                                                mySESSION.setSessionError(status, codeAsText, false);
                                            }
                                            handled = true;
                                            break;
                                        case 401:
                                        case 407:
                                            if (mySESSION.RequestFailure(false)) {
                                                mySESSION.setSessionError(status, codeAsText, true);
                                                handled = true;
                                            }
                                            break;
                                        default:
                                            mySESSION.setSessionError(status, codeAsText, false);
                                            handled = true;
                                            break;

                                    }
                                }
                            }

                            // Codes outside 3xx other than 401, 407 and 422 always refresh the
                            // tones. If no branch handled them, an error is set on a session
                            // fetched with create set to true.
                            if (status/100 != 3 && status != 401 && status != 422 && status != 407 ) {
                                if (!handled) {
                                    AmSipCall.AmSipSession errorSession = tm.getSession(did, tid, cid, true, CallLineID);
                                    if (errorSession != null) {
                                        errorSession.setSessionError(status, codeAsText, true);
                                    }
                                }
                                _updateTone();
                            }
                        }
                        break;
                        case 5:
                        case 6: {
                            // SET PEER NAME
                            String to = fAmSipTask.ameventgetrequestheader(evt, "to", 0);
                            mySESSION.setPeerNameRaw(to);

                            if (iMessage.what == 6) {
                                switch (status) {
                                    case 180: {
                                        String alertInfo = fAmSipTask.ameventgetresponseheader(evt, "alert-info", 0);
                                        int alertInfoIndex = 0;
                                        // Walks every Alert-Info value. A country URN sets the
                                        // tone country when the text after the last ':' and before
                                        // '>' has two characters: "<urn:alert:locale:country:de>"
                                        // gives "de".
                                        while (alertInfo !=null && !alertInfo.isEmpty()) {
                                            if (alertInfo.contains("<urn:alert:locale:country:")) {
                                                final char alertInfoCloseCountry = '>';
                                                int indexBegin = alertInfo.lastIndexOf(':')+1;
                                                int indexEnd = alertInfo.indexOf(alertInfoCloseCountry);
                                                String country = alertInfo.substring(indexBegin, indexEnd);
                                                if (country.length()==2) {
                                                    setToneCountry(country);
                                                }
                                            }
                                            alertInfoIndex++;
                                            alertInfo = fAmSipTask.ameventgetresponseheader(evt, "alert-info", alertInfoIndex);
                                        }
                                        // After 180 ringback is wanted; the Handler turns it off
                                        // once audio arrives.
                                        mySESSION.setNeedRingBackTone(true);
                                    }
                                break;
                                case 183:
                                    // A 183 with an audio direction stops ringback and marks audio
                                    // input and output ready.
                                    if(fAmSipTask.ammessagegetrequestaudiortpdirection(evt)>=0) {
                                        mySESSION.setNeedRingBackTone(false);
                                        _updateTone();
                                        AudioOutput.beready =true;
                                        AudioInput.beready =true;
                                    }
                                    break;
                                }
                                mySESSION.setSessionEvent(AmSipCall.sSessionEvent.eSession_Alerting);

                            }
                        }
                        break;

                        case 14:
                        case 37: {
                            // For a transfer request, the target is reduced to a bare URI, gets a
                            // transport parameter for terminals that unregister only at sign-out,
                            // carries Referred-By as a URL-encoded query parameter, and is wrapped
                            // in <>. Example over TLS: "<sip:200@h>" with Referred-By
                            // "<sip:100@h>" becomes
                            // "<sip:200@h;transport=tls?Referred-By=%3Csip%3A100%40h%3E>".
                            String reason = fAmSipTask.ameventgetreason(evt);
                            String referTo = null;
                            if (reason == null || reason.equals("Refer")) {
                                referTo = fAmSipTask.ameventgetrequestheader(evt, "refer-to", 0);
                                if (referTo == null || referTo.isEmpty()) {
                                    referTo = fAmSipTask.ameventgetrequestheader(evt, "r", 0);
                                }
                                if (referTo != null && !referTo.isEmpty()) {
                                    String connectWithID = fAmSipTask.ameventgetrequestheader(evt, "X-ConnectWithID", 0);
                                    String referredBy = fAmSipTask.ameventgetrequestheader(evt, "referred-by", 0);
                                    String referredByParam = "b";
                                    boolean compactReferredBy = false;
                                    if (referredBy == null || referredBy.isEmpty()) {
                                        // compact form of the Referred-By header
                                        referredBy = fAmSipTask.ameventgetrequestheader(evt, "b", 0);
                                        compactReferredBy = true;
                                    }
                                    if (referTo.contains("<") && referTo.contains(">")) {
                                        referTo = referTo.substring(referTo.indexOf('<') + 1, referTo.lastIndexOf('>')).trim();
                                    } else {
                                        int sipIndex = referTo.indexOf("sip:");
                                        if (sipIndex != -1) {
                                            referTo = referTo.substring(sipIndex).trim();
                                        }
                                    }
                                    if (tm.isUnregisterAtSignOutOnly()) {
                                        referTo = addTransportProtocol(referTo, (fNetworkstartedAsSecure & 0x100) != 0 ? "tls" : "tcp");
                                    }
                                    if (referredBy != null && !referredBy.isEmpty()) {
                                        if (!compactReferredBy) {
                                            referredByParam = "Referred-By";
                                        }
                                        String separator = referTo.indexOf('?') != -1 ? "&" : "?";
                                        try {
                                            String encodedReferredBy = URLEncoder.encode(referredBy, StandardCharsets.UTF_8.name());
                                            referTo = referTo + separator + referredByParam + "=" + encodedReferredBy;
                                        } catch (Exception e) {
                                            referTo = referTo + separator + referredByParam + "=" + referredBy;
                                        }
                                    }
                                    if (!referTo.startsWith("<")) {
                                        referTo = "<" + referTo + ">";
                                    }
                                    // 202 accepts the request before the session starts the
                                    // transfer; moving to another terminal also vibrates.
                                    fAmSipTask.amsessionanswerrequest(tid, did, 202);
                                    if (mySESSION.getAmSipCall().getTerminalOwner() != getTerminalByLogin(connectWithID)) {
                                        _tonePlayReferToNewTerminal();
                                    }
                                    mySESSION.wantReferTo(referTo, connectWithID);
                                }
                            }
                            String eventName = null;
                            // Without a transfer target, an Event header (or compact "o") of hold,
                            // talk or reinvite is answered with 200 and acted on. For talk, an
                            // unanswered session is answered and an answered one is resumed.
                            if (referTo == null || referTo.isEmpty()) {
                                eventName = fAmSipTask.ameventgetrequestheader(evt, "event", 0);
                                if (eventName == null || eventName.isEmpty()) {
                                    eventName = fAmSipTask.ameventgetrequestheader(evt, "o", 0);
                                }
                                if (eventName == null || eventName.isEmpty()) {
                                    eventName = null;
                                } else if (eventName.equals("hold")) {
                                    fAmSipTask.amsessionanswerrequest(tid, did, 200);
                                    mySESSION.hold(true);
                                } else if (eventName.equals("talk")) {
                                    fAmSipTask.amsessionanswerrequest(tid, did, 200);
                                    if (!mySESSION.getIsReadyToSpeech()) {
                                        mySESSION.NeedAnswer();
                                    } else {
                                        mySESSION.hold(false);
                                    }
                                } else if (eventName.equals("reinvite")) {
                                    fAmSipTask.amsessionanswerrequest(tid, did, 200);
                                    if (mySESSION.getHeld()) {
                                        mySESSION.hold(false);
                                    } else {
                                        fAmSipTask.amsessionrefreshwithnewsdpid(did);
                                    }
                                } else {
                                    eventName = null;
                                }
                            }
                            // A missing or unknown event is still answered with 200.
                            if (eventName == null) {
                                fAmSipTask.amsessionanswerrequest(tid, did, 200);
                            }
                        }
                        break;

                        case 12: {
                            // Marks the session ready for speech, then reports the answer.
                            mySESSION.setIsReadyToSpeech(true);
                            mySESSION.doOnCallAnswered();
                            break;
                        }
                        case 7: {
                            mySESSION.RequestFailure(true);
                            mySESSION.doOnCallAnswered();
                            mySESSION.setIsReadyToSpeech(true);
                            tm.sendEvent(null, null, AmSipCall.sSessionEvent.eSession_NetworkEstablished);
                            tm.NetworkRetablish(4);
                            // Video is kept if it was already stopped or the response carries
                            // video; otherwise it is stopped, so a peer that answered without
                            // video does not leave it running.
                            boolean liftVideoClose = mySESSION.getSessionVideoEvent() == AmSipCall.sSessionEvent.eSession_VideoStop;
                            if  (!liftVideoClose) {
                                liftVideoClose =  _evtHaveRTPVideoInResponse(evt);
                            }
                            if (!liftVideoClose) {
                                mySESSION.stopVideo();
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                return 0;
            }
        catch (Exception e) {
            return -1;
        }
	}

    /**
     * Inserts the transport parameter before any query part: "sip:200@h?x=1" with "tcp" becomes
     * "sip:200@h;transport=tcp?x=1", and "sip:200@h" becomes "sip:200@h;transport=tcp".
     */
    private String addTransportProtocol(String urlString, String transportProtocol) {
        String result = urlString;
        int queryIndex = urlString.indexOf('?');
        String transport = ";transport=" + transportProtocol;
        if (queryIndex != -1) {
            result = urlString.substring(0,queryIndex) + transport + urlString.substring(queryIndex);
        } else {
            result = urlString + transport;
        }
        return result;
    }

	/**
	 * Rejects addresses that cannot serve as the local SIP address. These are empty or unparsable
	 * text; IPv6 with the 64:ff9b: or fe80: prefixes, a dot inside, ::1 or ::ffff:; and IPv4
	 * starting with 0.0.0. or 169.254. Everything else that parses is allowed.
	 */
	private static boolean _IsForbidIP(String remoteIp) {
		if (remoteIp == null || remoteIp.isEmpty()) {
			return true;
		}
        String lowerCaseStr = remoteIp.toLowerCase(Locale.ROOT);
        int addressIpType = _IPAddressMode(lowerCaseStr);
	    if (addressIpType==1) {
            // reject ipv4 over ipv6 in the /96 prefix
            // fe80:xx == refused
            // ::ffff:xx:xxxx == refused
            if (lowerCaseStr.startsWith("64:ff9b:")
                    ||lowerCaseStr.startsWith("fe80:")
                    || lowerCaseStr.contains(".")
                    || lowerCaseStr.equals("::1")
                    || (lowerCaseStr.startsWith("::ffff:"))
            ) {
                return true;
            }
        } else if (addressIpType==0) {
            if  (lowerCaseStr.startsWith("0.0.0.") || lowerCaseStr.startsWith("169.254.")) {
                return true;
            }
        }
        // Valid addresses that passed the prefix checks give false; -1 means neither form parsed.
        return addressIpType == -1;
	}

    /**
     * Returns 0 for dotted IPv4 and 1 for text with a colon that InetAddress parses as an
     * Inet6Address. Everything else returns -1; text without a colon returns -1 before InetAddress
     * is asked.
     */
    private static int _IPAddressMode(String remoteIp  ) {
        if  (remoteIp == null || remoteIp.isEmpty()) {
            return -1;
        }
        if (isValidIPv4(remoteIp)) {
            return 0;
        }
        if (remoteIp.indexOf(':')<0) {
            return -1;
        }
        try {

            InetAddress inetAddress = InetAddress.getByName(remoteIp);
            if (inetAddress instanceof Inet6Address) {
                return 1;
            }
        } catch (UnknownHostException e) {
        }
        return -1;
    }


    private static boolean isValidIPv4(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4)
            return false;

        for (String p : parts) {
            if (p.isEmpty() || !p.matches("\\d{1,3}")) return false;
            try {
                int v = Integer.parseInt(p);
                if (v < 0 || v > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }


	/**
	 * Runs on every Handler pass and finds the best local IP, IPv4 first, for an active link. With
	 * no link or a forbidden IP and no wait running, it reports a network error to running
	 * terminals. On the first pass after a stack start it only records the IP. Later, an IP change
	 * re-establishes every running terminal, and a change of link kind with the same IP resends
	 * the registration. A connected link without a usable IP returns early and keeps all state.
	 */
	private void _CheckConnectivity() {
        try {
            if (fAmSipTask == null || fConnectivityManager == null)
                return;
            boolean bestIpChanged = false;
            String bestIpData = null;
            NetworkInfo fcnx = fConnectivityManager.getActiveNetworkInfo();
            int myConnection = 0; // 0 none, 1 = wifi, 2 = data
            if (fcnx!=null && fcnx.isConnected()) {
                bestIpData = findConnectableAddress(fAmSipTask);
                if (bestIpData == null) {
                    Log.w(tag, "_CheckConnectivity: no usable SIP local IP; preserving previous connectivity state");
                    return;
                }
                if (fcnx.getType() == ConnectivityManager.TYPE_WIFI) {
                    myConnection = 1;
                } else {
                    myConnection = 2;
                }
                // A changed IP counts only once an address has been recorded; the first address is
                // taken in the fCheckNetWorkReady step below.
                if (fIPAddress != null && !fIPAddress.isEmpty())
                    if (bestIpData != null && !bestIpData.isEmpty() && !_IsForbidIP(bestIpData)) {
                        if (!bestIpData.equals(fIPAddress) ) {
                            bestIpChanged = true;
                        }
                }
                if (bestIpChanged) {
                    fIPAddress = bestIpData;
                }
            }

            // SEND OFFLINE EVENT TO CALL
            if ((myConnection == 0 || _IsForbidIP(bestIpData)) && fWaitingNetwork == 0) {
                // _IsForbidIP(null) is true, so having no link also comes here. Once _NetworkError
                // has started a wait, later passes skip this report.
                for (SoftphoneTerminal myTerminal = fTerminalLst; myTerminal != null; myTerminal = myTerminal.fNext) {
                    Log.w("SIP", "fWaitingNetwork==0 and myTerminal!=null");
                    if (myTerminal.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop && !myTerminal.IsInStop()) {
                        _NetworkError(myTerminal, 0, "NoNetwork");
                    }
                }
            }
            // SEND EVENT RECONNECTING
            if (!fCheckNetWorkReady) {
                if(bestIpData==null) {
                    fIPAddress = "0.0.0.0";
                } else {
                    fIPAddress = bestIpData;
                }

                Log.w("SIP", "Network _CheckConnectivity Start. myConnection:" + ((myConnection == 1) ? "Wifi" : "GSMData") + " IP:" + fIPAddress);
                fCheckNetWorkReady = true;
            } else if (myConnection != 0) {
                if (bestIpChanged) {
                    Log.w("SIP", "Network _CheckConnectivity reset all. myConnection:" + ((myConnection == 1) ? "Wifi" : "GSMData") + " IP:" + fIPAddress);
                    for (SoftphoneTerminal myTerminal = fTerminalLst; myTerminal != null; myTerminal = myTerminal.fNext) {
                        if (myTerminal.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                            if (myTerminal.isUnregisterAtSignOutOnly()) {
                                myTerminal.sendEvent(null, null, AmSipCall.sSessionEvent.eSession_NetworkReconnecting);
                                final SoftphoneTerminal terminal = myTerminal;
                                // These terminals are re-established 2 s later on the Handler; the
                                // others at once.
                                fOnRun.postDelayed(() ->
                                        {
                                            terminal.NetworkRetablish(0);
                                        }
                                ,TimeUnit.SECONDS.toMillis(2));
                            } else {
                                myTerminal.sendEvent(null, null, AmSipCall.sSessionEvent.eSession_NetworkReconnecting);
                                myTerminal.NetworkRetablish(0);
                            }
                        }
                    }
                } else if (fLastConection !=myConnection && myConnection !=0 && !_IsForbidIP(bestIpData)) {
                    Log.w("SIP", "Network _CheckConnectivity resend REGISTER. myConnection:" + ((myConnection == 1) ? "Wifi" : "GSMData") + " IP:" + fIPAddress);
                    for (SoftphoneTerminal myTerminal = fTerminalLst; myTerminal != null; myTerminal = myTerminal.fNext) {
                        myTerminal.sendEvent(null, null, AmSipCall.sSessionEvent.eSession_NetworkEstablished);
                        myTerminal.NetworkRetablish(3);
                    }
                }
            }
            // A forbidden IP is stored as no connection, so a later valid IP on the same link kind
            // counts as a change of kind and resends the registration.
            fLastConection = _IsForbidIP(bestIpData) ? 0 : myConnection;
        }
        catch (Exception e) {
            Log.d(tag, "Exception due to: " + e.getMessage());
        }
    }

    private String findConnectableAddress(AmsipTask task) {
        String address = guessIp(task, AF_INET);
        if (address != null) {
            return address;
        }
        return guessIp(task, AF_INET6);
    }

	private String guessIp( AmsipTask task,int family )
	{
		try
		{
			final String ip = task.amnetworkguessip(family);
			if( ip == null )
				return null;
			final String trimmed = ip.trim();
			if( !trimmed.isEmpty() && !"null".equalsIgnoreCase(trimmed) && !_IsForbidIP(trimmed) )
				return trimmed;
			Log.w(tag, "No usable IP for family=" + family + ", IP=" + trimmed);
			return null;
		}
		catch( Exception e )
		{
			Log.e(tag, "IP lookup failed for family=" + family, e);
			return null;
		}
	}

	/**
	 * Installs the main-looper Handler the stack posts its events to. On each message it runs
	 * connectivity checks, event dispatch, timers, tones, quality checks and cleanup. The
	 * setContext call does nothing here because the context has not changed.
	 */
	private void OnCreate(SoftphoneTerminal.ISoftphoneCallListener SoftphoneCallListener) {
		setContext(fContext);
		fSoftphoneCallListener = SoftphoneCallListener;

		fOnRun = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// This is where you do your work in the UI thread.
				if (fTerminalLst == null || fAmSipTask == null) {
					// Nothing runs until a terminal exists and the stack handle is held.
					return;
				}

				_CheckConnectivity();

				// While a network wait with a delay alert is running and calls are up, tones are
				// refreshed on every pass.
				if (fWaitingNetworkDelayAlert != 0
						&& fTerminalLst != null
						&& fTerminalLst.getNbValidCall() > 0) {

					Log.d(tag, "BEEP - waiting reconnection");
					_updateTone(); // regulary update while Network Searching
				}

				// what -1 carries no event. Other messages carrying an event handle are routed by
				// registration id first, then by call id. The handle is released after terminals
				// flagged WantStop are unregistered.
				if (msg.what != -1) {
					if (fAmSipTask != null && fAmSipTask.thread_started) {
						long eid = 0; // swig return long AMEvent value
						if (msg.what >= 0 && msg.obj != null) {
							eid = ((Long) msg.obj).longValue();
						}
						if (eid != 0) {
							int rid = fAmSipTask.ameventgetrid(eid);

							if (rid > 0) {
								onAmsipRegistrationEvent(msg, rid);
							} else {
								int cid = fAmSipTask.ameventgetcid(eid);
								if (cid > 0) {
									onAmsipCallEvent(msg);
								}
							}
							if (fAmSipTask != null) {
								SoftphoneTerminal next;
								SoftphoneTerminal nextTer = fTerminalLst;
								// Terminal loop
								while (nextTer != null) {
									next = nextTer.fNext; // here because
															// remove of
															// nextTer
									if (nextTer.WantStop()) {
										Log.d(tag, "Apply WantStop to terminal - trigger unregister");
										// force a stop of registration at app
										// Stop
										nextTer.stopCnx(true, false);
									}
									nextTer = next;
								}
								if (fAmSipTask != null) {
									fAmSipTask.ameventrelease(eid); // release the event
								}

							}
						}
					}
				}

				// When the network wait expires, each running terminal gets a timeout error. If
				// the user had already been alerted and calls remain, the end-call beep plays and
				// the network-search tone stops.
				if (fWaitingNetwork != 0) {
					if (_TimerEnd(fWaitingNetwork)) {
						Log.w(tag, "No Network found. Timeout");

						SoftphoneTerminal nextTer = fTerminalLst;
						// Read before the reset clears it.
						boolean lHadDelayAlert = fWaitingNetworkDelayAlert != 0;
						_ResetWaitingNetwork(false);

						while (nextTer != null) {

							// terminal still running: report the timeout
							if (nextTer.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop
									&& !nextTer.IsInStop()) {
								nextTer.setConnexionError(
										SoftphoneTerminal.sNoaNetError.eError_TimeOut, 0,
										"TimeOut");
							}

							nextTer = nextTer.fNext;
						}
						if (lHadDelayAlert
								&& fTerminalLst.getNbValidCall() > 0) {
							_tonePlayEndCall(false);
							_toneNetworkSearch(true);
						}
					}
				} else {
					// Runs only when no network wait is pending: a headset connection change
					// reroutes audio while a call is active.
					if (fBluetoochConnectionChanged) {
						fBluetoochConnectionChanged = false;
						if (hasActiveCall()) {
							setVolumeControlToApp(true);
						}
					}
					// Headset answer: answers the first ringing call. Otherwise, if no call is
					// active, it resumes the first held call.
					if (fBluetoothNeedAnswer) {
						fBluetoothNeedAnswer = false;

						SoftphoneTerminal nextTer = fTerminalLst;
						AmSipCall Call = null;

						while (nextTer != null && Call == null) {
							Call = nextTer.getInRingingCall();
							nextTer = nextTer.fNext;
						}
						if (Call != null) {
							Call.answer(false);
						} else {
							nextTer = fTerminalLst;
							while (nextTer != null && Call == null) {
								Call = nextTer.getActiveCall();
								nextTer = nextTer.fNext;
							}
							if (Call == null) {
								nextTer = fTerminalLst;
								while (nextTer != null && Call == null) {
									Call = nextTer.getHeldCall();
									nextTer = nextTer.fNext;
								}
								if (Call != null) {
									Call.hold(false);
								}
							}

						}
					}
					// Headset drop: ends the first active call, or passes -1 to drop every call
					// when none is active.
					if (fBluetoothNeedDrop) {
						fBluetoothNeedDrop = false;

						SoftphoneTerminal nextTer = fTerminalLst;
						AmSipCall Call = null;

						while (nextTer != null && Call == null) {
							Call = nextTer.getActiveCall();
							nextTer = nextTer.fNext;
						}

						if (Call != null) {
							dropCall(Call.getCallId());
						} else
							dropCall(-1);
						if (hasActiveCall()) {
							setVolumeControlToApp(false);
						}
					}
				}
				// Wait-for-INVITE expiry. With no call, every terminal is stopped unless the list
				// head unregisters only at sign-out. The timer is cleared first, so this runs
				// once.
				if ((fWaitINVITE != 0) && _TimerEnd(fWaitINVITE)) {
					fWaitINVITE = 0; // only one try to see if server call us
										// finally.
					if (getNbValidCall() == 0) {
						SoftphoneTerminal nextTer = fTerminalLst;
						if (nextTer != null  && !nextTer.isUnregisterAtSignOutOnly() ) {
							Log.w(tag,	"No Invite received in the delay. Softphone stopped");
							while (nextTer != null) {
								nextTer.stopCnx(false, true);
								nextTer = nextTer.fNext;
							}
						}
					}	
				}

				// For each alerting session that wants ringback, a download rate above 0 ends its
				// ringback and marks audio ready. The tone keeps playing while any session still
				// waits.
				if (fNeedRingBack) {
					SoftphoneTerminal nextTer = fTerminalLst;
					boolean have = false;

					while (nextTer != null) {
						AmsipRtpStats stats = null;

						for (final AmSipCall _call : nextTer) {
							for (final AmSipCall.AmSipSession _session : _call
									.getSessions()) {
								if (_session.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Alerting) {
									if (_session.getNeedRingBacktone()) {
										stats = fAmSipTask
												.amsessiongetaudiostats(_session
														.getDID());
										if (stats != null
												&& Float.compare(
														stats.download_rate,
														0) > 0) { // audio
																	// received
											AudioOutput.beready = true;
											AudioInput.beready = true;
											_session.setNeedRingBackTone(false);
										} else {
											have = true;
										}
									}
								}
							}
						}
						nextTer = nextTer.fNext;
					}
					if (have) {
						_updateTone();
					} else {
						fNeedRingBack = false;
					}
				}

				// Once a second: each session's quality is read before checkQuality, and
				// eSession_NetworkQualityChange is raised when the new value is valid and
				// different.
				if (_TimerEnd(fTimerCheckQuality)) {
					fTimerCheckQuality = _TimerStart(sDelayCheckQuality);

					SoftphoneTerminal nextTer = fTerminalLst;

					while (nextTer != null) {
						for (final AmSipCall _call : nextTer) {
							for (final AmSipCall.AmSipSession _session : _call
									.getSessions()) {
								int quality = _session.getQuality();
								_session.checkQuality();
								// high flag marks a quality change
								if ((_session.getQuality() & AmSipCall.AmSipSession.eQualityIsValid) != 0
										&& quality != _session.getQuality()) {
									String sQuality = String.valueOf(_session
											.getQuality());
									// quality level is in the low byte
									switch (_session.getQuality()
											& AmSipCall.AmSipSession.eQualityAudioMask) {
									case AmSipCall.AmSipSession.eQualityIsUnknown:
										sQuality = "Unknow";
										break;
									case AmSipCall.AmSipSession.eQualityNoData:
										sQuality = "No Data";
										break;
									case AmSipCall.AmSipSession.eQualityIsPoor:
										sQuality = "Bad";
										break;
									case AmSipCall.AmSipSession.eQualityIsMedium:
										sQuality = "Medium";
										break;
									case AmSipCall.AmSipSession.eQualityIsGood:
										sQuality = "Good";
										break;
									}
									Log.d(tag, "CallQuality Change : "
											+ sQuality);
									_session.setSessionEvent(AmSipCall.sSessionEvent.eSession_NetworkQualityChange);
								}
							}
						}
						nextTer = nextTer.fNext;
					}
				}
				// Free call
				{
					// Walks a clone of each terminal and a copy of each session array because Free
					// can remove entries. At most one session per call is freed on each pass.
					SoftphoneTerminal next;
					SoftphoneTerminal nextTer = fTerminalLst;
					// Terminal loop
					while (nextTer != null) {
						next = nextTer.fNext; // here because possible remove of
												// nextTer
						for (final AmSipCall _call : (SoftphoneTerminal) nextTer
								.clone()) {
							final AmSipCall.AmSipSession[] sessions = _call.getSessions();
							for (final AmSipCall.AmSipSession _session : Arrays
									.copyOf(sessions, sessions.length)) {
								if (_session.needFree()) {
									Log.e(tag,
											"Call Destroy Hard by NeedClose timeout");
									_session.Free();
									break;
								}
							}
						}
						nextTer = next;
					}
				}
				// remove after terminate other work. And release payload
				if (fAmSipTask != null) {
					fAmSipTask.messageProcessed();
				}
			}
		};
	}

	/**
	 * Marks audio not ready and frees every terminal; the loop ends only when each Free leads to
	 * the head being unlinked. It then silences tones, closes Bluetooth, force-stops the stack
	 * regardless of other users, and restores MODE_NORMAL before dropping services and listeners.
	 */
	private void OnDestroy() {
		AudioInput.beready = false;
		AudioOutput.beready = false;
		fSoftphoneEngineBluetoothReceiver = null;
		while (fTerminalLst != null) {
			fTerminalLst.Free();
		}
		_stopTonePlay();
		_EnableBluetooth(false); // disable bluetooth AudioSco
		_stopAmSipTask(true);
		if (fAudioManager != null) { // restore default mode
			fAudioManager.setMode(AudioManager.MODE_NORMAL);
		}

		fSoftphoneCallListener = null;
		fSoftphoneSystemListener = null;

		fVibrator = null;
		fAudioManager = null;

		AmsipWakeLock.configureAmsipWakeLock(null);
	}

	/**
	 * Resets all Bluetooth state and pending button actions. The guard stops recursion when the
	 * routines it calls fail and call it again.
	 */
	private void _CleanBluetoothVariables() {
		if (!fInBluetoothCleanVar) {
			fInBluetoothCleanVar = true;
			stopRoutingAudioToBluetooth();
			BluetoothDeviceClose();
			fBluetoothAdapter = null;
			fBluetoothA2dp = null;
			fBluetoothHeadset = null;
			fBluetoothDeviceIsConnected = false;
			fBluetoothDeviceConnectedName = "";
			fInBluetoothCleanVar = false;
			fBluetoothNeedAnswer = false;
			fBluetoothNeedDrop = false;
		}
	}

	/**
	 * Opens the adapter once and asks for HEADSET and A2DP profile proxies. The listener fills the
	 * proxy fields and flags a connected headset, which the Handler turns into rerouting. A
	 * disabled adapter or a missing permission leaves no adapter. Audio is rerouted at the end if
	 * a call is active.
	 */
	private void BluetoothDeviceOpen(Context context) {

		if (fBluetoothAdapter == null) {
			try {
				BluetoothManager bluetoothManager = (BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager != null)
					fBluetoothAdapter = bluetoothManager.getAdapter();
			} catch (Exception e) {
				Log.e("Audio", "Unable get bluetooth adapter", e);
				fBluetoothAdapter = null;
			}
			if (fBluetoothAdapter == null)
				return;

			try {
				if (!fBluetoothAdapter.isEnabled()) { // not opened and not to
														// be
					_CleanBluetoothVariables(); // flag not opened for
												// BluetoothDeviceOpen()
					return;
				}
			} catch (SecurityException e) {
				Log.e("AUDIO",
						"SecurityException occured // bluetooth support is not granted...",
						e);
				fBluetoothAdapter = null;
				return;
			}
			BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {

				@Override
				public void onServiceConnected(int profile,
						android.bluetooth.BluetoothProfile proxy) {
					Log.w("Audio", "bluetooth: onServiceConnected");
					try {
						if (profile == BluetoothProfile.A2DP) {
							fBluetoothA2dp = (BluetoothA2dp) proxy;
							Log.i("Audio",
									"bluetooth: onServiceConnected BluetoothProfile.A2DP");
						}
						if (profile == BluetoothProfile.HEADSET) {
							fBluetoothHeadset = (BluetoothHeadset) proxy;
							Log.i("Audio",
									"bluetooth: onServiceConnected BluetoothProfile.HEADSET");

							List<BluetoothDevice> devices = fBluetoothHeadset
									.getConnectedDevices();
							for (BluetoothDevice device : devices) {
								int state = fBluetoothHeadset
										.getConnectionState(device);
								if (state == BluetoothProfile.STATE_CONNECTED) {
									String BluetoothDeviceConnectedName = device
											.getName();
									// A headset found through the profile is treated as non-vendor
									// until its +XEVENT AUDIO message arrives.
									fBluetoothIsPlantronics = false;
									Log.i("Audio",
											"bluetooth: onServiceConnected headset device connected: "
													+ device + " "
													+ BluetoothDeviceConnectedName);
									fBluetoothDeviceIsConnected = true;
									fBluetoochConnectionChanged = true;
								}
							}
						}
					} catch (SecurityException e) {
						Log.e("Audio",
								"SecurityException occured // onServiceConnected // bluetooth support is not granted...",
								e);
						_CleanBluetoothVariables();
					} catch (Exception e) {
						Log.e("Audio",
								"Exception occured // onServiceConnected // bluetooth support is broken...",
								e);
						_CleanBluetoothVariables();
					}
				}

				@Override
				public void onServiceDisconnected(int profile) {
					Log.w("Audio", "Bluetooth: onServiceDisconnected");
					try {
						if (profile == BluetoothProfile.A2DP) {
							fBluetoothA2dp = null;
							Log.i("Audio",
									"Bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
						}
						if (profile == BluetoothProfile.HEADSET) {
							fBluetoothHeadset = null;
							Log.i("Audio",
									"Bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
						}
					} catch (SecurityException e) {
						Log.e("Audio",
								"SecurityException occured // onServiceDisconnected // Bluetooth support is not granted...",
								e);
						_CleanBluetoothVariables();
					} catch (Exception e) {
						Log.e("Audio",
								"Exception occured // onServiceDisconnected // Bluetooth support is broken...",
								e);
						_CleanBluetoothVariables();
					}
				}
			};
			fBluetoothAdapter.getProfileProxy(context, listener,
					BluetoothProfile.HEADSET);
			fBluetoothAdapter.getProfileProxy(context, listener,
					BluetoothProfile.A2DP);
		} else {
			Log.w("Audio", "BluetoothAdapter is already opened");
		}
		if (hasActiveCall()) {
			setVolumeControlToApp(true);
		}
	}

	/**
	 * Closes whichever proxies are open, then clears all state. On an error the state is cleared
	 * and the rerouting step is skipped.
	 */
	private void BluetoothDeviceClose() {
		try {
			if (fBluetoothAdapter != null && fBluetoothHeadset != null)
				fBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
						fBluetoothHeadset);

			if (fBluetoothAdapter != null && fBluetoothA2dp != null)
				fBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,
						fBluetoothA2dp);

			_CleanBluetoothVariables();

		} catch (SecurityException e) {
			Log.e("Audio",
					"SecurityException occurred // closeBluetoothDevice // Bluetooth support is not granted...",
					e);
			_CleanBluetoothVariables();
			return;
		} catch (Exception e) {
			Log.e("Audio",
					"Exception occurred // closeBluetoothDevice // Bluetooth support is broken...",
					e);
			_CleanBluetoothVariables();
			return;
		}

		if (hasActiveCall()) {
			setVolumeControlToApp(true);
		}
	}

	/**
	 * Connected means at least one headset or A2DP device in STATE_CONNECTED; devices still
	 * connecting are logged but not counted. A change raises fBluetoochConnectionChanged for the
	 * Handler.
	 */
	private void BluetoothDeviceUpdateConnectedState() {
		try {
			boolean connected = false;
			if (fBluetoothHeadset != null) {
				List<BluetoothDevice> devices = fBluetoothHeadset
						.getConnectedDevices();
				for (BluetoothDevice device : devices)
					if (fBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
						Log.i("Audio",
								"bluetooth: BluetoothDeviceUpdateConnectedState headset device connecting: "
										+ device);
					} else if (fBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
						Log.i("Audio",
								"bluetooth: BluetoothDeviceUpdateConnectedState headset device connected: "
										+ device);
						connected = true;
					}
			}
			if (fBluetoothA2dp != null) {
				List<BluetoothDevice> devices = fBluetoothA2dp
						.getConnectedDevices();
				for (BluetoothDevice device : devices)
					if (fBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
						Log.i("Audio",
								"bluetooth: BluetoothDeviceUpdateConnectedState A2dp device connecting: "
										+ device);
					} else if (fBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
						Log.i("Audio",
								"bluetooth: BluetoothDeviceUpdateConnectedState A2dp device connected: "
										+ device);
						connected = true;
					}

			}
			if (fBluetoothDeviceIsConnected != connected) {
				fBluetoothDeviceIsConnected = connected;
				fBluetoochConnectionChanged = true;
			}
		} catch (SecurityException e) {
			Log.e("Audio",
					"SecurityException occured // BluetoothDeviceUpdateConnectedState // bluetooth support is not granted...",
					e);
			_CleanBluetoothVariables();
		} catch (Exception e) {
			Log.e("Audio",
					"Exception occured // BluetoothDeviceUpdateConnectedState // bluetooth support is broken...",
					e);
			_CleanBluetoothVariables();
		}
	}

	/**
	 * Acts only on a change: switches the ringtone usage and notifies the system listener.
	 */
	private void _setBlueToothON(boolean val) {
		if (fBluetoothStartedOn != val) {

			fBluetoothStartedOn = val;
			_UpdateRingerStreamType();
			if (fSoftphoneSystemListener != null)
				fSoftphoneSystemListener
						.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eBluetoothStream);
		}
	}

    /**
     * Phone call state as _updateTone uses it: ringing or in a call (eGSMBlabla) makes SIP ringing
     * use the call-waiting mode.
     */
    private enum sGSMCommStatus
    {
        eGSMUnkown,
        eGSMIdle,
        eGSMRinging,
        eGSMBlabla
    }


    /**
     * Needs an enabled adapter and SCO available off call. fBluetoothScoOn records whether SCO was
     * already on; if it was not, SCO is switched on and started, and the SCO-connected broadcast
     * sets the flag later.
     */
    private void startRoutingAudioToBluetooth()
    {
        if (fBluetoothAdapter!=null)
        {
            try
            {
                if((fBluetoothAdapter.isEnabled())&&(fAudioManager.isBluetoothScoAvailableOffCall()))
                {
                    Log.i("Audio", "bluetooth: startRoutingAudioToBluetooth");
                    try
                    {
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

    /**
     * Clears pending button actions, stops SCO only if routing was started here, turns SCO off if
     * it is still on, and always marks routing off. When fBluetoothScoOn is false nothing is
     * stopped.
     */
    private void stopRoutingAudioToBluetooth()
    {
        fBluetoothNeedAnswer = false;
        fBluetoothNeedDrop = false;

        if (fBluetoothScoOn)
        {
            fBluetoothScoOn = false;
            Log.i("Audio","bluetooth: setBluetoothOff");

            try
            {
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

        _setBlueToothON(false);
    }

    /**
     * Derives every tone from all sessions not being destroyed. It looks for an incoming ring,
     * busy or error, ringback, a call in progress, the end of a call that was not ringing, and a
     * fast answer.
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

        // Past the alert point the network-search tone takes over: busy and ringback stop and the
        // rest of the tone logic is skipped.
        if((fWaitingNetwork != 0)&&(_TimerEnd(fWaitingNetworkDelayAlert)))
        {
            _tonePlayBusy(true);
            _tonePlayRingBack(true);

            return;
        }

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

                                // A call in progress is any session neither ringing nor destroyed,
                                // so an alerting outgoing call counts; it makes incoming ringing
                                // use call-waiting mode 1.
                                lInComCall |= ((lSessionEvent!= AmSipCall.sSessionEvent.eSession_Ringing)&&(lSessionEvent!= AmSipCall.sSessionEvent.eSession_Destroy));
                                lNeedEnd |= ((lSessionEvent== AmSipCall.sSessionEvent.eSession_Destroy)&&(pSession.getSessionEventPrev()!= AmSipCall.sSessionEvent.eSession_Ringing));
                                // Flags a session that went from ringing to active in less than 2
                                // s.
                                lFastDuration |= ((pSession.getSessionEventPrev()== AmSipCall.sSessionEvent.eSession_Ringing)&&(lSessionEvent== AmSipCall.sSessionEvent.eSession_Active)&&(pSession.getDuration()<2));

                                if (lSessionEvent== AmSipCall.sSessionEvent.eSession_Held)
                                    lNbOnHold++;

                                if (lSessionEvent!= AmSipCall.sSessionEvent.eSession_Destroy)
                                    lNbSessions++;
                            }
                        }
                    }
                }
            }

            pListe = pListe.fNext;
        }

        if (!lInComingCall)
            fRingerMuted = false;

        // All remaining sessions are on hold
        if ((lNbOnHold > 0)&&(lNbOnHold == lNbSessions)&&(getToneCallWaitingOnHoldBeepEnabled(false)))
        {
            // Example: two sessions that are both held give 2 == 2, so the on-hold beep (mode 2)
            // plays instead of any ringer.
            _tonePlayRinger(false, 2);
        }
        else
        {
            sGSMCommStatus lCommStatus = null;

            // The phone call state is checked only when SIP has no call in progress. A ringing or
            // active phone call then also selects mode 1.
            if (!lInComCall)
                lCommStatus = getGSMInCommForSubscriptions();

            if (lCommStatus!=null)
            {
                if ((lCommStatus== sGSMCommStatus.eGSMRinging)||(lCommStatus== sGSMCommStatus.eGSMBlabla))
                    lNeedRinger = true;
            }

            // The ringer stops when nothing rings; otherwise mode 1 or the normal ringtone (mode
            // 0) is used.
            _tonePlayRinger(!lInComingCall, ((lInComCall)||(lNeedRinger)) ? 1 : 0);
        }

        _tonePlayBusy(!lNeedSector);

        _tonePlayRingBack(!lNeedRingBack);
        _tonePlayEndCall(!lNeedEnd);

        if (lFastDuration)
            _tonePlayBeginTalk();
    }

    /**
     * Stops every tone, frees the alert track and drops the Handler references, so the repeating
     * Bluetooth beep does not schedule itself again.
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
            fToneAlertAudioTrack.release();
            fToneAlertAudioTrack = null;
        }

        fToneAlertAudioTrackControl = null;
        fDiscretBluetoothRinger = null;
    }

    /**
     * Builds a 16-bit mono clip at 32 kHz from sTonAlertPattern: 300 ms of 440 Hz, 100 ms of
     * silence, then 300 ms of 440 Hz, giving 9600 + 3200 + 9600 = 22400 samples. It plays once on
     * the voice-call stream and is released after the 700 ms pattern. While the cleanup for an
     * earlier clip is pending, the current clip is stopped and no new one starts.
     */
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
                    sample[lIndex] = Math.sin(i * 2 * Math.PI / (32000.0/sTonAlertFreq));
                    lIndex++;
                }
            else
                for (i = 0; i < lNumSamples[lPos]; i++)
                {
                    sample[lIndex] = 0;
                    lIndex++;
                }
        }

        int lLastZero = lSampleCount * 2;
        generatedSnd = new byte[lLastZero];
        int idx = 0;
        for (i = 0; i < lSampleCount; i++)
        {
            // Stored as little-endian 16-bit. At 440 Hz and 32 kHz an exact zero falls every 400
            // samples (5.5 cycles), and the last zero sample is remembered.
            final short val = (short) ((sample[i] * 32767));
            generatedSnd[idx] = (byte) (val & 0x00ff);
            generatedSnd[idx + 1] = (byte) ((val & 0xff00) >>> 8);
            if ((generatedSnd[idx]==0)&&(generatedSnd[idx + 1]==0))
                lLastZero = idx;

            idx += 2;
        }

        // The clip is cut just after the last zero sample so it ends on silence; here that is
        // sample 22000, giving 22001 samples or 44002 bytes.
        idx = (lLastZero/2) + 1;

        try
        {
            if (fToneAlertAudioTrackControl==null)
            {
                if (fToneAlertAudioTrack!=null) fToneAlertAudioTrack.release();
                fToneAlertAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 32000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, idx*2, AudioTrack.MODE_STATIC);
                fToneAlertAudioTrack.write(generatedSnd, 0, idx * 2);
                fToneAlertAudioTrack.play();
                fToneAlertAudioTrackControl = new Handler();
                fToneAlertAudioTrackControl.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(fToneAlertAudioTrack != null)
                        {
                            fToneAlertAudioTrack.stop();
                            fToneAlertAudioTrack.release();
                            fToneAlertAudioTrack = null;
                        }

                        fToneAlertAudioTrackControl = null;
                    }
                }, lDuration);
            }
        }
        catch (Exception x)
        {
            if (fToneAlertAudioTrack!=null) fToneAlertAudioTrack.release();
            fToneAlertAudioTrack = null;
            fToneAlertAudioTrackControl = null;
        }
    }

    /**
     * Uses the voice-communication usage while audio goes to Bluetooth and the ringtone usage
     * otherwise. Looping playback restarts only when the usage changed; setting
     * fLastRingStreamType to -1 forces the next call to apply.
     */
    private void _UpdateRingerStreamType()
    {
        if (fPlayer_ringtone!=null)
        {
            int lActualStreamType = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;

            if (fBluetoothStartedOn) lActualStreamType = AudioAttributes.USAGE_VOICE_COMMUNICATION;

            if (lActualStreamType!=fLastRingStreamType)
            {
                fLastRingStreamType = lActualStreamType;

                fPlayer_ringtone.setAudioAttributes((new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(fLastRingStreamType).build());

                fPlayer_ringtone.setLooping(true);
                fPlayer_ringtone.play();
            }
        }
    }

    /**
     * Trims the value and treats an empty string as null, which means the default ringtone. It
     * takes effect the next time a ringtone is created.
     */
    public final void setCustomRingtoneUriString(String pUriString)
    {
        String lUriString = pUriString;

        if (lUriString!=null)
        {
            lUriString = lUriString.trim();
            if (lUriString.isEmpty()) lUriString = null;
        }

        if (((lUriString!=null)&&(lUriString.equals(fCustomRingtoneUriString)))||((lUriString==null)&&(fCustomRingtoneUriString==null))) return;

        fCustomRingtoneUriString = lUriString;
    }

    /**
     * Clears the player even when stop throws, and forces the next usage update to apply.
     */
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
                if (fInVibrate) fVibrator.cancel();
                fInVibrate = false;
            }
            catch (Exception e){}
        }
    }

    /**
     * pQuit stops everything. Otherwise, unless muted, mode 0 plays the ringtone (custom URI, else
     * the default) and vibrates as the system settings ask. Modes 1 and 2 start once per ring: a
     * short vibration for mode 1, and a looping beep for mode 2 or when the waiting beep is on.
     * Going from the ringtone to mode 1 or 2 stops the ringtone first, and a mode 0 request during
     * mode 1 or 2 is ignored.
     */
    private void _tonePlayRinger(boolean pQuit, int pMode)
    {
        if (pQuit)
        {
            fInRing = false;
            fRingerPlaybackMode = RINGER_PLAYBACK_MODE_NONE;

            _stopNormalRingtone();

            if (fPlayer_CallWaiting != null)
            {
                fPlayer_CallWaiting.stop();
                fPlayer_CallWaiting.release();
                fPlayer_CallWaiting = null;
            }

            _stopRingerVibration();

            fDiscretBluetoothRinger = null;
        }
        else
        {
            if (!fRingerMuted)
            {
                if ((pMode > 0) && (fRingerPlaybackMode == RINGER_PLAYBACK_MODE_NORMAL))
                {
                    _stopNormalRingtone();
                    _stopRingerVibration();

                    fInRing = false;
                    fRingerPlaybackMode = RINGER_PLAYBACK_MODE_NONE;
                }
                else if ((pMode == 0) && (fRingerPlaybackMode > 0))
                {
                    return;
                }

                if (pMode == 0)
                {
                    fInRing = true;
                    fRingerPlaybackMode = RINGER_PLAYBACK_MODE_NORMAL;

                    // The ringtone is created once per ring, and only when the ringer is in normal
                    // mode or the Bluetooth button is enabled.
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

                    // Vibration repeats from index 0 of sVibratorRingPattern until cancelled. It
                    // runs in vibrate mode or when the system's vibrate-when-ringing setting is
                    // on.
                    if (((fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || (vibrateWhenRinging != 0)) && (fVibrator != null))
                    {
                        try
                        {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build();
                            Log.i("Softphone Engine","Vibrating with WaveForm + audioAttributes");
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

                // With the button enabled, call audio is claimed for the app. A Bluetooth stream
                // in vibrate mode with no other sound gets an alert beep every 5 s while ringing.
                if (fEnableBluetoothButton)
                {
                    setVolumeControlToApp(true);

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

    /**
     * Loops the raw busy sound on the voice-call stream, but only when that stream's volume is not
     * 0; an error leaves no player.
     */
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

    /**
     * One-shot notification vibration when a call moves to another terminal.
     */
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

    /**
     * Creates the looping network-search track once; quitting releases it.
     */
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

    /**
     * Also sets fNeedRingBack so the Handler keeps checking alerting sessions; quitting clears it.
     */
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

            fNeedRingBack = true;
        }
    }

    /**
     * Plays the end-call beep once, only if it is enabled, and releases it after the tone's
     * duration. A quit request does nothing because the track ends by itself.
     */
    private void _tonePlayEndCall(boolean pQuit)
    {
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

    /**
     * Routes call audio and sets the audio mode. Bluetooth goes off when pOn is false or the
     * speaker is on. Otherwise it starts when a headset is connected and routing is allowed (not
     * while the vendor headset is ringing), and it stops when it was on but can no longer be used.
     * The mode is MODE_IN_COMMUNICATION only when pOn is set and nothing rings, and an Activity
     * context gets its volume keys pointed at the voice-call stream.
     */
    private void setVolumeControlToApp(boolean pOn)
    {
        try
        {
            BluetoothDeviceUpdateConnectedState();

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
                if ((pOn) && (!fInRing)) lMode = AudioManager.MODE_IN_COMMUNICATION;

                if (fAudioManager.getMode() != lMode)
                {
                    Log.i("Audio","set audio mode "+lMode);
                    fAudioManager.setMode(lMode);
                }
            }

            if ((!fInRing)&&(fContext != null)&&(fContext instanceof Activity))
            {
                if (pOn) ((Activity) fContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                else ((Activity) fContext).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }
        }
        catch (Exception e){}
    }
	
	/******************************************************************/
	/** [Methods]
	/******************************************************************/
	public synchronized void acquirePostCallToneAudioLease()
	{
		// Each acquire must be matched by releasePostCallToneAudioLease. Any acquire switches to
		// call audio when the mode is not already MODE_IN_COMMUNICATION.
		fPostCallToneAudioLeaseCount++;
		if (fAudioManager != null && fAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)
		{
			setVolumeControlToApp(true);
		}
	}

	/******************************************************************/
	public synchronized void releasePostCallToneAudioLease()
	{
		// Releases at 0 are ignored. The last release with no active call turns the speaker and
		// app audio off; after two acquires, audio is released only on the second release.
		if (fPostCallToneAudioLeaseCount == 0)
		{
			return;
		}

		fPostCallToneAudioLeaseCount--;
		boolean hasActiveCall = hasActiveCall();
		
		if (fPostCallToneAudioLeaseCount == 0 && !hasActiveCall)
		{
			setSpeakerEnabled(false);
			setVolumeControlToApp(false);
		}
	}

	/******************************************************************/
	public synchronized boolean hasPostCallToneAudioLease()
	{
		return fPostCallToneAudioLeaseCount > 0;
	}

	/******************************************************************/
	protected final boolean canThisSecureMode(int apMode)
	{
		// A mode fits when the network has not started or when it equals the started mode with
		// bits 0xF0 ignored. Example: started with 0x111, asking for 0x101 gives 0x101 == 0x101
		// and true, while 0x001 gives false.
		return (!fNetworkstarted || ((apMode & 0xff0f) == (fNetworkstartedAsSecure & 0xff0f)));
	}

	/******************************************************************/
	@Override
	public void DoOnCallEvent(SoftphoneTerminal apTerminal, final AmSipCall APAMSiPCall, final AmSipCall.AmSipSession APSESSIONID, final AmSipCall.sSessionEvent EVENT)
	{
		// Video events only push the auto-restart flag; every other event refreshes the tones
		// first. Then the event is handled by kind and finally forwarded to the outer listener. An
		// event with no call and no session concerns the terminal itself. A NullPointerException
		// ends the handling without forwarding.
		try
		{
			switch (EVENT)
			{
				case eSession_VideoRun:
				case eSession_VideoStart:
				case eSession_VideoStop:
				{
					if (APSESSIONID != null)
					{
						APSESSIONID.setAutoRestartVideoAfterHold(fAutoRestartVideoAfterHold);
					}
					break;
				}
				default:
				{
					_updateTone();
					break;
				}
			}

			switch (EVENT)
			{
				case eSession_Create:
				{
					if ((APAMSiPCall == null) && (APSESSIONID == null))
					{
						// create the amsip task if we create a new terminal
						if (fTerminalLst == null)
						{
							_initAmSipTask();
						}

						// add terminal to list
						apTerminal.fNext = fTerminalLst;
						fTerminalLst = apTerminal;
						break;
					}
					else
					{
						// A created call or session disarms the wait-for-INVITE timer because a
						// call now exists.
						fWaitINVITE = 0;
						break;
					}
				}
				case eSession_Destroy:
				{
					// Removing a terminal unlinks it, and the last one gives up the stack. When a
					// call ends with no active call left, option 9001 goes back to its start value
					// and audio is released unless a post-call tone lease holds it.
					if ((APAMSiPCall == null) && (APSESSIONID == null))
					{
						// remove terminal from list
						if (fTerminalLst == apTerminal)
							fTerminalLst = apTerminal.fNext;
						else
						{
							SoftphoneTerminal lpTerminal = fTerminalLst;
							while ((lpTerminal != null) && (lpTerminal.fNext != apTerminal))
							{
								lpTerminal = lpTerminal.fNext;
							}
							if (lpTerminal != null)
								lpTerminal.fNext = apTerminal.fNext;
						}
						if (fTerminalLst != null)
							break;
						_stopAmSipTask(false);
						break;
					}
					else if ((APAMSiPCall != null) && (APSESSIONID == null))
					{
						boolean lActiveCall			= hasActiveCall();
						boolean lCallToneActive		= hasPostCallToneAudioLease();

						// reset the task option once no call is left
						if (lActiveCall == false)
						{
							if (fAmSipTask != null)
							{
								fAmSipTask.amoptionsetoptioninteger(9001, 0);

								// set it again when the network was started in a secure mode
								if ((fNetworkstartedAsSecure & 0xf0) != 0)
								{
									fAmSipTask.amoptionsetoptioninteger(9001, 1);
								}
							}

							AudioOutput.beready = false;
							AudioInput.beready = false;

							if (lCallToneActive == false)
							{
								setSpeakerEnabled(false);
								setVolumeControlToApp(false);
							}
						}
					}
					else
					{
						APSESSIONID.setNeedRingBackTone(false);
					}
					break;
				}

				case eSession_Initiated:
				{
					if ((APAMSiPCall == null) && (APSESSIONID == null))
					{
						// Terminal start: checks Bluetooth permission, counts one more stack user,
						// then starts or joins the network with the terminal's protocol. Codecs
						// are then set with the terminal's advanced-codec flag.
						boolean lNetworkstarted = fNetworkstarted;
						_CheckPermissions();
						_startAmSipStack();
						if (_InitAmSipNetwork(apTerminal.getSecureMode()))
						{
							_EnableCodecList(apTerminal.getAdvancedCodecsEnabled());
							// True when this call started the network. Then credentials for every
							// terminal are given to the stack; otherwise only this terminal's.
							// Each terminal gets two entries, one keyed on its server and one on
							// its community.
							lNetworkstarted = (!lNetworkstarted);
							if (lNetworkstarted)
							{
								SoftphoneTerminal   lpList;
								lpList = fTerminalLst;
								while (lpList != null)
								{
									if (fAmSipTask != null)
									{
										fAmSipTask.amoptionsetpasswordforusername(lpList.getLogin() + lpList.getCommunity(), lpList.getServer(), lpList.getLogin() + lpList.getCommunity() + "@" + lpList.getServer(), lpList.getPassword());
										fAmSipTask.amoptionsetpasswordforusername(lpList.getLogin() + lpList.getCommunity(), lpList.getCommunity(), lpList.getLogin(), lpList.getPassword());
										lpList = lpList.fNext;
									}
								}
							}
							else
							{
								if (fAmSipTask != null)
								{
									fAmSipTask.amoptionsetpasswordforusername(apTerminal.getLogin() + apTerminal.getCommunity(), apTerminal.getServer(), apTerminal.getLogin() + apTerminal.getCommunity() + "@" + apTerminal.getServer(), apTerminal.getPassword());
									fAmSipTask.amoptionsetpasswordforusername(apTerminal.getLogin() + apTerminal.getCommunity(), apTerminal.getCommunity(), apTerminal.getLogin(), apTerminal.getPassword());
								}

							}
						}
						else if (fNetworkstarted)
						{
							// The network runs with a different protocol. If no other terminal is
							// running, all are stopped and this engine's stack use is dropped, and
							// the handling ends without forwarding the event.
							boolean lOtherOne = true;
							SoftphoneTerminal   lpListToStop;
							lpListToStop = fTerminalLst;
							while (lpListToStop != null)
							{
								if (apTerminal != lpListToStop)
									if (lpListToStop.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop)
										lOtherOne = false;
								lpListToStop = lpListToStop.fNext;
							}
							if (lOtherOne)
							{
								lpListToStop = fTerminalLst;
								while (lpListToStop != null)
								{
									lpListToStop.stopCnx(false, true);
									lpListToStop = lpListToStop.fNext;
								}
								_ResetAmSip();
								return;
							}
						}
					}
					// fall through: an initiated session is handled like an alerting one
				}
				case eSession_Alerting:
				{
					// A session that starts or alerts claims call audio and refreshes the tones;
					// an initiated session never wants ringback.
					if (APSESSIONID != null)
					{
						setVolumeControlToApp(true);

						// Ring back tone is switched off once the session is initiated
						if (EVENT == AmSipCall.sSessionEvent.eSession_Initiated)
							APSESSIONID.setNeedRingBackTone(false);

						_updateTone();
					}
					break;
				}
				case eSession_Active:
				{
					// An active session ends ringback and marks audio ready in both directions,
					// then claims call audio.
					APSESSIONID.setNeedRingBackTone(false);
					AudioOutput.beready = true;
					AudioInput.beready = true;
					setVolumeControlToApp(true);
					break;
				}

				case eSession_LogIn:
				{
					// A login ends any network wait. With auto-stop on and no call, the server
					// then has 4 s to send an INVITE.
					_ResetWaitingNetwork(false);
					if ((isAutoStopOnNoINVITE()) && (getNbValidCall() == 0))
					{
						fWaitINVITE = _TimerStart(sDelayWaitINVITE);
					}
					break;
				}
				case eSession_LogOut:
				case eSession_LoginNot:
				{
					// Only when every terminal is stopped with no active call does the network
					// wait end and this engine's stack use get dropped.
					boolean lOtherOne = true;
					SoftphoneTerminal   lpListToStop;
					lpListToStop = fTerminalLst;
					while ((lpListToStop != null) && (lOtherOne))
					{
						if ((lpListToStop.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) || (lpListToStop.hasActiveCall()))
							lOtherOne = false;
						lpListToStop = lpListToStop.fNext;
					}
					if (lOtherOne)
					{
						_ResetWaitingNetwork(false);
						_ResetAmSip();
					}
					break;
				}
				default:
					break;
			}

			// Forwarded after the engine's own handling, so the listener sees tones and audio
			// already updated.
			if (fSoftphoneCallListener != null)
				fSoftphoneCallListener.DoOnCallEvent(apTerminal, APAMSiPCall, APSESSIONID, EVENT);
		}
		catch (NullPointerException e)
		{
			Log.d(tag, "DoOnCallEvent failed due to NPE");
		}
	}

	/******************************************************************/
	public static boolean getInitedFisrt()
	{
		return fInitedFirst;
	}

	/******************************************************************/
	public static boolean getInited()
	{
		return fInited;
	}

	/******************************************************************/
	public static final void initEmpty(Boolean aInitedFirst)
	{
		// Starts and at once stops the stack so it is initialised; this is skipped after a first
		// init unless aInitedFirst is true. Each call counts a user, so the count ends where it
		// began.
		if (fInitedFirst && !aInitedFirst)
			return;
		
		_startAmSipStack();
		_stopAmSipTaskStatic(false);
	}
	
	/******************************************************************/
	private int _createTerminal(final int APTERMINALID, final String APCOMMUNITY, final String APLOGIN_SUFFIX, final String AP8SERVER, final String APPROXY, final int APPROXYPORT, final String APLOGIN, final String APPASS, final int APEXPIRETIME, final int AP8SECUREMODE, final boolean APCODECADVANCED, final boolean APCREATE, final String APAPPID, final String APDEVICEID, final String APPNTOKEN, final boolean APUNREGISTERATSIGNOUTONLY)
	{
		// Find a terminal
		final SoftphoneTerminal lTERMINAL = findSoftphoneTerminalByID(APTERMINALID, APCREATE);

		// Does terminal exist ?
		if(lTERMINAL != null)
		{
			// init it
			lTERMINAL.setCnxSettings(APLOGIN, APLOGIN_SUFFIX, APPASS, AP8SERVER, APCOMMUNITY, APPROXY, APPROXYPORT, AP8SECUREMODE, APCODECADVANCED, APEXPIRETIME, APAPPID, APDEVICEID, APPNTOKEN, APUNREGISTERATSIGNOUTONLY);

			// Return real ID
			return lTERMINAL.getID();
		}

		// Error !!
		return 0;
	}

	/******************************************************************/
	public final int createTerminal(final String APCOMMUNITY, final String APLOGIN_SUFFIX, final String AP8SERVER, final String APPROXY, final int APPROXYPORT,final String APLOGIN, final String APPASS, final int APEXPIRETIME, final int AP8SECUREMODE, final boolean APCODECADVANCED, final String APAPPID, final String APDEVICEID, final String APPNTOKEN, final boolean APUNREGISTERATSIGNOUTONLY)
	{
		// Uses id 0 with create set to true, so a new terminal is built unless one with id 0
		// exists. Returns the terminal's id, or 0 when none was obtained.
		return _createTerminal(0, APCOMMUNITY, APLOGIN_SUFFIX, AP8SERVER, APPROXY, APPROXYPORT, APLOGIN, APPASS, APEXPIRETIME, AP8SECUREMODE, APCODECADVANCED, true, APAPPID, APDEVICEID, APPNTOKEN, APUNREGISTERATSIGNOUTONLY);
	}

	/******************************************************************/
	public final boolean changeTerminalSettings(int aTermID, String aLogin, String aPass)
	{
		SoftphoneTerminal   lpList;

		lpList = findSoftphoneTerminalByID(aTermID, false);

		if(lpList != null)
		{
			// Keeps every stored setting except the credentials; the proxy port is passed as 0 and
			// creation is off.
			_createTerminal(aTermID, lpList.getCommunity(), lpList.getLoginSuffix(), lpList.getServer(), lpList.getProxyFullAdd(), 0,
							aLogin, aPass, lpList.getExpireInterval(), lpList.getSecureMode(), lpList.getAdvancedCodecsEnabled(), false,
							lpList.getAppId(), lpList.getDeviceId(), lpList.getPnToken(), lpList.isUnregisterAtSignOutOnly());
		}

		// True when the terminal exists, in which case the new credentials were applied to it.
		return (lpList != null);
	}

	/******************************************************************/
	public final void setIPMode(int aIPMode)
	{
		// Read when the network is next configured.
		fIPMode = aIPMode;
	}
	
	/******************************************************************/
	public final boolean setLowBitRateMode(boolean fLowBitRateMode)
	{
		// Changes the mode only when it differs from the current one and low bit rate is possible.
		// It then reloads the codecs for each running terminal and asks the stack for a new SDP
		// for every session. Returns whether the effective mode now equals the request, so asking
		// for true with the default codec list returns false.
		if((fLowBitRateMode != isLowBitRateMode()) && (canLowBitRateMode()))
		{
			fInLowBitRateMode = fLowBitRateMode;

			SoftphoneTerminal   lpList;
			lpList = fTerminalLst;
			while(lpList != null)
			{
				if(lpList.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop)
				{
					_EnableCodecList(lpList.getAdvancedCodecsEnabled());
					Iterator<AmSipCall>       lIter = lpList.iterator();
					AmSipCall                 lCall;
					while(lIter.hasNext())
					{
						lCall = lIter.next();
						for (AmSipCall.AmSipSession lSession : lCall.getSessions())
							fAmSipTask.amsessionrefreshwithnewsdpid(lSession.getDID());
					}
				}
				lpList = lpList.fNext;
			}
		}

		return (isLowBitRateMode() == fLowBitRateMode);
	}

	/******************************************************************/
	public final boolean isLowBitRateMode()
	{
		// Low bit rate is effective only while the codec lists allow it.
		return (fInLowBitRateMode && canLowBitRateMode());
	}

	/******************************************************************/
	public final boolean canLowBitRateMode()
	{
		// Possible when the low-bit-rate list differs from the normal one or OPUS is listed, since
		// OPUS gets a different setting in low-bit-rate mode.
		return ((!fCustomCodecLst.equalsIgnoreCase(fCustomCodecLstLowBitRate))
				|| fHaveOPUS
				);
	}

	/******************************************************************/
	public final SoftphoneTerminal getTerminalByID(final int TERMINALID)
	{
		return findSoftphoneTerminalByID(TERMINALID, false);
	}

	/******************************************************************/
	public final SoftphoneTerminal getTerminalByLogin(final String LOGIN)
	{
		SoftphoneTerminal lpTerm;

		// init
		lpTerm = null;
		// A null login finds nothing. Matching is exact and case-sensitive, unlike the user-name
		// lookup.
		if (LOGIN != null)	lpTerm = fTerminalLst;

		// Loop
		while((lpTerm != null) && (!lpTerm.getLogin().equals(LOGIN)))
		{
			lpTerm = lpTerm.fNext;
		}

		return lpTerm;
	}

	/******************************************************************/
	private boolean isPhonePermissionGranted()
	{
		// Needs a non-null context; both callers check that first.
		return ContextCompat.checkSelfPermission(fContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	/******************************************************************/
	public boolean getCanConnect()
	{
		// init
		boolean lCanConnect = false;
		// True only with a context, READ_PHONE_STATE and a connected active network that the
		// settings accept. Wi-Fi needs fNetworkAcceptWiFi. Other links need fNetworkAcceptGSMData,
		// and when roaming also fNetworkAcceptRoaming, so roaming mobile data with roaming refused
		// gives false.
		boolean lIsWiFi     = false;

		// Check Context(UI) is set
		if(fContext != null)
		{
			// Check permission
			if (isPhonePermissionGranted())
			{
				try
				{
					// get Telephony manager
					TelephonyManager lpPTM = (TelephonyManager)fContext.getSystemService(Context.TELEPHONY_SERVICE);

					// check roaming
					boolean lGSMisRoaming = lpPTM.isNetworkRoaming();

					// Check network connectivity level
					if(fConnectivityManager != null)
					{
						NetworkInfo lpNI = fConnectivityManager.getActiveNetworkInfo();
						if(lpNI != null)
						{
							lCanConnect = lpNI.isConnected();
	
							if (lCanConnect)
							{
								// check where we are coming from
								lIsWiFi = (lpNI.getType() == ConnectivityManager.TYPE_WIFI);
							}
						} 
					}
	
					// The empty Wi-Fi branch keeps the result true; Wi-Fi that is not accepted
					// falls through to the last else.
					if (lCanConnect)
					{
						// do we open up for WiFi
						if (lIsWiFi && fNetworkAcceptWiFi)	{}
						else if (!lIsWiFi && fNetworkAcceptGSMData)
						{
							// do we accept roaming GSM
							if (lGSMisRoaming && !fNetworkAcceptRoaming)
							{	
								lCanConnect = false;
							}
						}
						else // not accepted network
						{
							lCanConnect = false;
						}
					}
				}
				catch (SecurityException ex)
				{
					Log.d(tag, "Issue with obtaining Telephony manager due to: " + ex.getMessage());
					lCanConnect = false;
				}
			}
			else
			{
				Log.d(tag, "Issue with obtaining Telephony manager permission not granted");
				lCanConnect = false;
			}
		}
		else
		{
			lCanConnect = false;
		}

		return lCanConnect;
	}

	/******************************************************************/	
	public final boolean getInWaitingNetwork()
	{
		// A wait is running while its deadline is non-zero. Login, a successful registration and
		// the timeout all reset it.
		return fWaitingNetwork != 0;
	}
	
	/******************************************************************/
	protected final SoftphoneTerminal[] geTerminals()
	{
		// Counts the list, then copies it in list order, newest terminal first.
		SoftphoneTerminal   lpList;
		int                 ln         = 0;
		lpList = fTerminalLst;
		while(lpList != null)
		{
			lpList = lpList.fNext;
			ln++;
		}
		SoftphoneTerminal[] lpReturnList = new SoftphoneTerminal[ln];
		if(ln != 0)
		{
			lpList = fTerminalLst;
			ln = 0;
			while(lpList != null)
			{
				lpReturnList[ln] = lpList;

				lpList = lpList.fNext;
				ln++;
			}
		}
		return lpReturnList;
	}

	/******************************************************************/
	protected final AmSipCall[] getCallLst()
	{
		// The same two passes over every call of every terminal; the array is sized from each
		// terminal's size().
		SoftphoneTerminal   lpList;
		Iterator<AmSipCall> lpIter;
		int                 ln         = 0;
		lpList = fTerminalLst;
		while(lpList != null)
		{
			ln += lpList.size();
			lpList = lpList.fNext;
		}
		AmSipCall[]         lpReturnList = new AmSipCall[ln];
		if(ln != 0)
		{
			lpList = fTerminalLst;
			ln = 0;
			while(lpList != null)
			{
				lpIter = lpList.iterator();
				while(lpIter.hasNext())
				{
					lpReturnList[ln] = lpIter.next();
					ln++;
				}
				lpList = lpList.fNext;
			}
		}
		return lpReturnList;
	}

	/******************************************************************/
	protected final AmSipCall getCallByID(final int CALLID)
	{
		return findCallByID(CALLID);
	}

	/******************************************************************/
	public final boolean hasActiveCall()
	{
		// Stops at the first terminal that reports an active call.
		SoftphoneTerminal   lpList = fTerminalLst;
		boolean             lRet   = false;
		while((lpList != null) && (lRet == false))
		{
			lRet = lpList.hasActiveCall();

			lpList = lpList.fNext;
		}
		return lRet;
	}

	/******************************************************************/
	public final int getNbValidCall()
	{
		// Sum over all terminals; the Handler and the wait-for-INVITE logic compare it with 0.
		SoftphoneTerminal   lpList = fTerminalLst;
		int                 lRet   = 0;
		while(lpList != null)
		{
			lRet += lpList.getNbValidCall();

			lpList = lpList.fNext;
		}
		return lRet;
	}

	/******************************************************************/
	public final int getNbActiveCalls()
	{
		SoftphoneTerminal   lpList = fTerminalLst;
		int                 lRet   = 0;
		while(lpList != null)
		{
			lRet += lpList.getNbActiveCalls();

			lpList = lpList.fNext;
		}
		return lRet;
	}

	/******************************************************************/
	public final int getCurrentCallID()
	{
		// First non-zero active call id in list order, or 0 when there is none.
		SoftphoneTerminal   lpList = fTerminalLst;
		int                 lRet   = 0;
		while((lpList != null) && (lRet == 0))
		{
			lRet = lpList.getCurrentActiveCallId();

			lpList = lpList.fNext;
		}
		return lRet;
	}

	/******************************************************************/
	public final int getInRingingCallID()
	{
		// First non-zero ringing call id in list order, or 0 when there is none.
		SoftphoneTerminal   lpList = fTerminalLst;
		int                 lRet   = 0;
		while((lpList != null) && (lRet == 0))
		{
			lRet = lpList.getInRingingCallId();

			lpList = lpList.fNext;
		}
		return lRet;
	}

	/******************************************************************/
	private sGSMCommStatus getGSMInComm()
	{
		sGSMCommStatus lRetValue     = sGSMCommStatus.eGSMIdle;

		// Check if UI context is set
		if(fContext == null)
		{
			Log.w(tag, "getGSMInComm: Aborting check, Context reference is null.");
		}
		else
		{
			// Check permission
			if (isPhonePermissionGranted())
			{
				try
				{
					// Check the available phone service
					TelephonyManager lpPTM = (TelephonyManager)fContext.getSystemService(Context.TELEPHONY_SERVICE);
					if(lpPTM != null)
					{
						switch(lpPTM.getCallState())
						{
							case TelephonyManager.CALL_STATE_IDLE:
							{
								lRetValue = sGSMCommStatus.eGSMIdle;
								break;
							}

							case TelephonyManager.CALL_STATE_OFFHOOK:
							{
								lRetValue = sGSMCommStatus.eGSMBlabla;
								break;
							}

							case TelephonyManager.CALL_STATE_RINGING:
							{
								lRetValue = sGSMCommStatus.eGSMRinging;
								break;
							}

							default:
							{
								lRetValue = sGSMCommStatus.eGSMUnkown;
								break;
							}
						}
					}
				}
				// Catch the issue with permission validation failure and the ability to get the Telephony Manager from Android Context Service.
				catch(SecurityException aPermExp)
				{
					Log.d(tag, "Telephony manager couldn't be obtained due to " + aPermExp.getMessage());
				}
			}
			else
			{
				Log.d(tag, "Telephony manager couldn't be obtained due to missing phone permission");
			}
		}

		return lRetValue;
	}

	/******************************************************************/
	private sGSMCommStatus getGSMInCommForSubscriptions()
	{
		// Combines every active SIM. Any off-hook state wins over ringing, ringing wins over
		// unknown, and a state that cannot be read counts as unknown. Without a context or
		// permission the result is unknown, which _updateTone treats like idle.
		if(fContext == null || !isPhonePermissionGranted())
			return sGSMCommStatus.eGSMUnkown;

		try
		{
			final TelephonyManager ltelephonyManager = fContext.getSystemService(TelephonyManager.class);
			final SubscriptionManager lSubscriptionManager = fContext.getSystemService(SubscriptionManager.class);
			if((ltelephonyManager == null) || (lSubscriptionManager == null)) {
				return sGSMCommStatus.eGSMUnkown;
			}

			final List<SubscriptionInfo> lSubList = lSubscriptionManager.getActiveSubscriptionInfoList();
			if(lSubList == null)
				return sGSMCommStatus.eGSMUnkown;

			boolean lInCall = false, lInRing = false, lIsUnknown = false;
			for(SubscriptionInfo lSubInfo : lSubList)
			{
				final int lSubId = lSubInfo.getSubscriptionId();

				try
				{
					final int lState = ltelephonyManager
							.createForSubscriptionId(lSubId)
							.getCallStateForSubscription();

					lInRing |= lState == TelephonyManager.CALL_STATE_RINGING;
					lInCall |= lState == TelephonyManager.CALL_STATE_OFFHOOK;
					lIsUnknown |=
							lState != TelephonyManager.CALL_STATE_IDLE &&
							lState != TelephonyManager.CALL_STATE_RINGING &&
							lState != TelephonyManager.CALL_STATE_OFFHOOK;
				}
				catch (RuntimeException e)
				{
					lIsUnknown = true;
				}
			}

			if(lInCall)
				return sGSMCommStatus.eGSMBlabla;

			if(lInRing)
				return sGSMCommStatus.eGSMRinging;

			if(lIsUnknown)
				return sGSMCommStatus.eGSMUnkown;

			return sGSMCommStatus.eGSMIdle;
		}
		catch (RuntimeException e)
		{
			return sGSMCommStatus.eGSMUnkown;
		}
	}

	/******************************************************************/
	public final boolean getInRing()
	{
		return fInRing;
	}

	/******************************************************************/
	public final void muteRinger()
	{
		// Stops the ringer and keeps it silent until _updateTone sees that no session is ringing.
		fRingerMuted = true;
		_tonePlayRinger(true, 0);
	}

	////////////////////////////////////////////////////////////////
	
	public void setSpeakerEnabled(boolean bActive)	{
		// Does nothing when the speaker is already in the wanted state. The mode is
		// MODE_IN_COMMUNICATION during an active call and MODE_NORMAL otherwise. With a call up,
		// setVolumeControlToApp then stops Bluetooth when the speaker goes on, or may start it
		// again when the speaker goes off. The system listener is told after each change.
		if (fAudioManager == null) {
			Log.w("Audio", "AudioManager is null. Unexpected");
			return;
		}
		Log.d("Audio", "setSeapkerEnabled to " + bActive + "current - speaker on " + fAudioManager.isSpeakerphoneOn() + " mode " + fAudioManager.getMode());

		if (fAudioManager.isSpeakerphoneOn()==bActive) {
			Log.w("Audio", "Already in state. (fAudioManager)");
			return;
		}

		Log.d("Audio", "setSeapkerEnabled 1 curent mode " + fAudioManager.getMode());
		// Enable haut parleur.
		if (bActive) {
			fAudioManager.setMode(!hasActiveCall() ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
			fAudioManager.setSpeakerphoneOn(true);
			if (hasActiveCall()) {
				setVolumeControlToApp(true);
			}
		} else {
			fAudioManager.setMode(!hasActiveCall() ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
			fAudioManager.setSpeakerphoneOn(false);
			if (hasActiveCall()) {
				setVolumeControlToApp(true);
			}
		}
		if (fSoftphoneSystemListener != null) {
			fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eSpeakerMode);
		}
	}

	public final boolean getSpeakerEnabled() {
		if (fAudioManager!=null) {
			return fAudioManager.isSpeakerphoneOn();
		}
		return false;
	}
	
	public final boolean getInBluetoothStream() {
		return fBluetoothStartedOn;
	}

	public final void setManageBluetooth(boolean aManage) {
		fManageBluetooth = aManage;
		if (!fManageBluetooth && fBluetoothEnabled) {
			_EnableBluetooth(false);
		}
	}

	/**
	 * aForReal reports the setting alone; otherwise Bluetooth must also be enabled right now.
	 */
	public final boolean getManageBluetooth(boolean aForReal) {
		return (fManageBluetooth) && (aForReal || fBluetoothEnabled);
	}


	public void setBluetoothManageButton(boolean aManage) {
		fBluetoochManageButton = aManage;
	}

	/**
	 * The button is handled when set and, unless aForReal, when Bluetooth is managed and enabled.
	 */
	public boolean getBluetoothManageButton(boolean aForReal) {
		return fBluetoochManageButton && (aForReal || getManageBluetooth(aForReal));
	}

	/**
	 * During an active call the change reroutes audio at once.
	 */
	public final void setCanRouteToBluetooth(boolean aOks) {
		if (fBluetoothCanRoute!=aOks) {
			fBluetoothCanRoute = aOks;
			if (hasActiveCall()) {
				setVolumeControlToApp(true);
			}
		}
	}

	public final boolean getCanRouteToBluetooth(boolean aForReal) {
		return fBluetoothCanRoute && (aForReal || getManageBluetooth(aForReal));
	}

	/**
	 * Est ce que le SCO bluetooth est actif.
	 * @return boolean
	 */
	public final boolean isInBluetooth() {
		// SCO state as tracked here; see startRoutingAudioToBluetooth for when it changes.
		return fBluetoothScoOn;
	}

	/**
	 * Placer un appel avec un terminal sip selon le réseaux.
	 * @param aUri String
	 * @param aTerminalID int
	 * @param aEnableVideo boolean
	 * @param aInitialSubject String
	 * @return La session sip associée.
	 */
	public final int placeCall(final String aUri, final int aTerminalID, final boolean aEnableVideo, final String aInitialSubject) {
		// Returns 0 when the terminal id is unknown, else the terminal's result.
		int lOut = 0;
		SoftphoneTerminal lTerminal = findSoftphoneTerminalByID(aTerminalID, false);
		if (lTerminal != null) {
			lOut = lTerminal.placeCall(aUri, false, aEnableVideo, aInitialSubject);
		}
		return lOut;
	}

	/**
	 * Placer un appel avec un terminal sip selon le réseaux.
	 * @param aUri String
	 * @param aTerminalID int
	 * @param aReplaceCurrent boolean
	 * @param aInitialSubject String
	 * @return La session sip associée.
	 */
	public final int placeCallWithVideo(final String aUri, final int aTerminalID, final boolean aReplaceCurrent, final String aInitialSubject) {
		int lOut = 0;
		// Returns 0 without asking the terminal when non-secure video is not allowed.
		if (getVideoEnable(false)) {
			SoftphoneTerminal lTerminal = findSoftphoneTerminalByID(aTerminalID, false);
			if (lTerminal != null) {
				lOut = lTerminal.placeCall(aUri, true, aReplaceCurrent, aInitialSubject);
			}
		}
		return lOut;
	}

	public final boolean addCall(final String aUri, int aCallID) {
		if (aUri != null && !aUri.isEmpty()) {
			// -1 means the current active call; 0, or an id that matches no call, returns false.
			int lCallID = (aCallID == -1) ? getCurrentCallID() : aCallID;
			if (lCallID != 0) {
				AmSipCall lCall = findCallByID(lCallID);
				if (lCall != null) {
					SoftphoneTerminal lTerminal = lCall.getTerminalOwner();
					if (lTerminal != null) {
						return lTerminal.addCall(aUri, lCallID);
					}
				}
			}
		}
		return false;
	}


	/**
	 * Répondre a un appel.
	 * @param aCallID
	 * @param aWithVideo
	 */
	public final void answer(int aCallID, boolean aWithVideo) {
		// -1 answers on every terminal; any other id is looked up across all terminals.
		if (aCallID == -1) {
			// On répond à tous les call.
			SoftphoneTerminal lTerminal = fTerminalLst;
			while (lTerminal != null) {
				lTerminal.answer(aCallID, aWithVideo);
				lTerminal = lTerminal.fNext;
			}
		} else {
			AmSipCall lCall = findCallByID(aCallID);
			if (lCall !=null) {
				lCall.answer(aWithVideo);
			}
		}
	}

	public final boolean dropCall(int aCallID) {
		// During a network wait, dropping a call shortens the wait to at most 5 s from now: 11 s
		// left becomes 5 s, while 3 s left stays 3 s.
		if (getInWaitingNetwork()) {
			long lNewTimer = _TimerStart(5);
			if (lNewTimer < fWaitingNetwork) {
				// Le nouveau timer est plus vieux, donc on le prend à la place.
				fWaitingNetwork = lNewTimer;
			}
		}
		// Returns true only when a single call was found and dropped; -1 always returns false.
		if (aCallID == -1) {
			// On termine tous les call.
			SoftphoneTerminal lTerminal = fTerminalLst;
			while (lTerminal != null) {
				lTerminal.dropCall(aCallID);
				lTerminal = lTerminal.fNext;
			}
		} else {
			AmSipCall lCall = findCallByID(aCallID);
			if (lCall != null) {
				lCall.drop();
				return true;
			}
		}
		return false;
	}
	
	public final void dropSession(int aSessionID) {
		// Session ids here are dialog ids, found through findSessionByDID.
		AmSipCall.AmSipSession lSession = findSessionByID(aSessionID);
		if (lSession != null) {
			lSession.drop();
		}
	}

	public final void muteCall(int aCallID, boolean aMute) {
		if (aCallID == -1) {
			// On mute tout
			SoftphoneTerminal lTerminal = fTerminalLst;
			while (lTerminal != null) {
				lTerminal.muteCall(aCallID, aMute);
				lTerminal = lTerminal.fNext;
			}
		} else {
			AmSipCall lCall =findCallByID(aCallID);
			if (lCall != null) {
				lCall.mute(aMute);
			}
		}
	}

	public final void sendNoAnswer(int aCallID) {
		if (aCallID == -1) {
			// on envoie à tous le call no Answer
			SoftphoneTerminal lTerminal = fTerminalLst;
			while (lTerminal != null) {
				lTerminal.sendNoAnswer(aCallID);
				lTerminal = lTerminal.fNext;
			}
		} else {
			AmSipCall lCall =findCallByID(aCallID);
			if (lCall != null) {
				lCall.sendNoAnswer();
			}
		}
	}

	public final void muteSession(int aCallID, boolean aMute) {
		// Looks up by dialog id, like dropSession.
		AmSipCall.AmSipSession lSession = findSessionByID(aCallID);
		if (lSession != null) {
			lSession.mute(aMute);
		}
	}

	public final void isolateSession(int aCallID) {
		// The owning call isolates the session, using the same id.
		AmSipCall.AmSipSession lSession = findSessionByID(aCallID);
		if (lSession != null) {
			lSession.getAmSipCall().isolateSession(aCallID);
		}
	}

	public final void startVideo(int aSessionID) {
		// Nothing happens when non-secure video is not allowed; the id is looked up as a call id.
		if (getVideoEnable(false)) {
			final AmSipCall lCall = findCallByID(aSessionID);
			if (lCall != null) {
				lCall.startVideo();
			}
		}
	}
	
	public final void stopVideo(int aCallID) {
		if (aCallID == -1) {
			SoftphoneTerminal lTerminal = fTerminalLst;
			while (lTerminal != null) {
				lTerminal.stopVideo(-1);
				lTerminal = lTerminal.fNext;
			}
		} else {
			final AmSipCall lCall = findCallByID(aCallID);
			if (lCall != null) {
				lCall.stopVideo();
			}
		}
	}

	public final void holdCall(int aCallID, boolean aOnHold) {
		if (aCallID == -1) {
			// On hold tout
			SoftphoneTerminal lTerminal = fTerminalLst;
			while (lTerminal != null) {
				lTerminal.holdCall(aCallID, aOnHold);
				lTerminal = lTerminal.fNext;
			}
		} else {
			final AmSipCall lCall = findCallByID(aCallID);
			if (lCall != null) {
				lCall.hold(aOnHold);
			}
		}
	}
	
	public final void holdSession(int aSessionID, boolean aOnHold) {
		final AmSipCall.AmSipSession lSession = findSessionByID(aSessionID);
		if (lSession != null) {
			lSession.hold(aOnHold);
		}
	}

	public final void sendDTMF(int aCallID, String aDtmf,  boolean inBand) {
		AmSipCall lCall = findCallByID(aCallID);
		if (lCall != null) {
			lCall.sendDTMFs(aDtmf,  inBand);
		}
	}

	/**
	 * With aOtherCallID at 0 or less, the owner's active call is the target. After merging, lCall
	 * itself is freed.
	 */
	public final void mergeCall(int aCallID, int aOtherCallID) {
		AmSipCall lCall = getCallByID(aCallID);
		if (lCall != null) {
			AmSipCall lOtherCall = (aOtherCallID <= 0)
					? lCall.getTerminalOwner().getActiveCall()
					: getCallByID(aOtherCallID);
			
			if (lOtherCall != null)  {
				lCall.mergeWithCall(lOtherCall.getCallId());
				lCall.Free();
			}
		}
	}

	public final void unmergeSession(int aSessionID) {
		AmSipCall.AmSipSession lSession = findSessionByID(aSessionID); 
		if (lSession != null) {
			lSession.getAmSipCall().unmergeSession(aSessionID);
		}
	}

	/**
	 * Redirect le call.
	 * @param aCallID
	 * @param aUri
	 */
	public final void redirectCall(int aCallID, String aUri) {
		// Ignored for an empty URI; the owning terminal performs the redirect.
		if (aUri != null && !aUri.isEmpty()) {
			AmSipCall lCall = getCallByID(aCallID);
			if (lCall != null) {
				lCall.getTerminalOwner().redirectCall(aCallID, aUri);
			}
		}
	}

	public final void transfertCall(int aCallID, int aTransferCall) {
		AmSipCall lCall1 = getCallByID(aCallID);
		if (lCall1 != null) {
			AmSipCall lCall2 = getCallByID(aTransferCall);
			lCall1.transfertCallTo(lCall2);
		}
	}

	/**
	 * Looper thread for camera work; getVideoThreadHandler creates it on demand.
	 */
	private void startVideoBackgroundThread() {
		fVideoBackgroundThread = new HandlerThread("CameraBackground");
		fVideoBackgroundThread.start();
		fVideoBackgroundHandler = new Handler(fVideoBackgroundThread.getLooper());
	}

	/**
	 * quitSafely lets queued work finish and join waits for the thread. If the wait is
	 * interrupted, the fields are kept.
	 */
	private void stopVideoBackgroundThread() {
		if (fVideoBackgroundThread == null) {
			return;
		}
		fVideoBackgroundThread.quitSafely();
		try {
			fVideoBackgroundThread.join();
			fVideoBackgroundThread = null;
			fVideoBackgroundHandler = null;
		} catch (InterruptedException e) {
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * Returns null when no thread exists and aCreateIfNeed is false.
	 */
	public Handler getVideoThreadHandler(boolean aCreateIfNeed) {
		if (fVideoBackgroundHandler==null && aCreateIfNeed) {
			startVideoBackgroundThread();
		}
		return fVideoBackgroundHandler;
	}

	public void stopVideoThread() {
		stopVideoBackgroundThread();
	}

	/**
	 * Convertir les direction amSIP en direction RTP.
	 * SoftphoneEngine.RTPDirectionFromAmSIPDirection .
	 * @param AmSipDirection
	 * @return rtp direction
	 */
	public static int RTPDirectionFromAmSIPDirection(int AmSipDirection) {
		// Maps amSIP directions to the RTP_DIRECTION_* values, for example 3 (send and receive) to
		// RTP_DIRECTION_SENDRECV and 0 (monitoring) to RTP_DIRECTION_INACTIVE. Any other value is
		// negated, so 7 gives -7.
		switch (AmSipDirection)
		{
		case -1:
			return RTP_DIRECTION_UNSET; //"Indeterminate/Unknown";
		case 0: // We are just monitoring this session
			return RTP_DIRECTION_INACTIVE; // "Inactive";
		case 1: // We receive to the media from this session
			return RTP_DIRECTION_RECV; //"Only Receive Media";
		case 2: // We only send media to this session
			return RTP_DIRECTION_SEND; //"Only Send Media";
		case 3: // We are both fully send and receive media from
			//this session
			return RTP_DIRECTION_SENDRECV; //"Send and Receive Media";
		default:
			return -AmSipDirection; // we donnot know
		} // switch
	}

	public final void switchToGSM(int aState) {
	}

	private void _tonePlayBeginTalk() {
	}

	////////////////////////////////////////////////////////////////

	private class SoftphoneEngineBluetoothReceiver extends BroadcastReceiver {
			
		/**
		 * Parses a vendor headset event. Only "+XEVENT" commands are handled, with the event name
		 * in argument 0. AUDIO marks the headset as the vendor one, BUTTON with id 2 runs the
		 * button action, and DON and DOFF reroute audio during a call. Other commands return null,
		 * and the returned message carries only the name.
		 */
		private PlantronicsXEventMessage generateMessageFromEvent(Intent aIntent)  {
            Bundle extra= aIntent.getExtras();
            String event=
                    extra.getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);

            if (event != null &&
                    event.equalsIgnoreCase("+XEVENT")) {

                String eventName = "";
                Object[] eventArgs = (Object[])
                        extra.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);

                
                // A missing argument leaves the name empty, which matches no branch.
                try {
                    eventName = (String)eventArgs[0];
                } catch (Exception e) {
                }

                PlantronicsXEventMessage msg = new PlantronicsXEventMessage(eventName);

                Log.d("Audio", "Event from Plantronics headset = " + eventName);
                
                if (PlantronicsXEventMessage.AUDIO_EVENT.equals(eventName)) {
                	fBluetoothIsPlantronics = true;
                } else if (PlantronicsXEventMessage.BUTTON_EVENT.equals(eventName)) {
                	Integer btnID = (Integer) eventArgs[1];
                	Integer btnState = (Integer) eventArgs[2];
                	if (btnID == 0x02) {
                		_ApplyButtonAction();
                	}
                } else if (PlantronicsXEventMessage.DON_EVENT.equals(eventName)) {
                	if (hasActiveCall()) {
            			setVolumeControlToApp(true);
                	}
                } else if (PlantronicsXEventMessage.DOFF_EVENT.equals(eventName)) {
                	if (hasActiveCall()) {
            			setVolumeControlToApp(true);
                	}
                }
                
                return msg;

            } else {

                return null;
            }
        }

		/**
		 * Decides what a headset button press means and leaves it as a pending flag for the
		 * Handler; the system listener hears every press made while enabled and connected. While
		 * ringing, an answer is requested unless the waiting beep is off and a call is already
		 * active. With a call up, not on speaker and routing allowed, a drop is requested instead.
		 * With more than one call, routing is cycled off and on first.
		 */
		private void _ApplyButtonAction() {
    		if (!fEnableBluetoothButton) return;
    		if (!fBluetoothDeviceIsConnected) return;

    		if (fSoftphoneSystemListener != null) {
    			fSoftphoneSystemListener.DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties.eBluetoothButtonClick);
    		}
    		if (getBluetoothManageButton(false)) {
    			// On simule un click lors du onKeyUp.
        		boolean lNbCall = hasActiveCall();
        		if (fInRing) {
            		// Si on stream et qu'au a un appel entrant, il faut tenter de répondre.
            		SoftphoneTerminal lTerminal = fTerminalLst;
            		AmSipCall lCall = null;
            		AmSipCall lRingingCall = null;
            		if (getToneCallWaitingBeepEnabled(false)) {
            			// Si l'appel entrant est en call waiting.
            			while (lTerminal != null && lRingingCall == null) {
            				lRingingCall = lTerminal.getInRingingCall();
            				lTerminal = lTerminal.fNext;
            			}
            		}
            		if (lRingingCall == null) {
            			// On cherche si un call est déjà en cour.
            			lTerminal = fTerminalLst;
                		while (lTerminal != null && lCall == null) {
                			lCall = lTerminal.getActiveCall();
                			lTerminal = lTerminal.fNext;
                		}
            		}
            		if (lCall == null) {
                		// Il n'y a pas de call en cour.
        				setVolumeControlToApp(false);
        				setVolumeControlToApp(true);
            			fBluetoothNeedAnswer = true;
            			fBluetoothNeedDrop = false;
            			lNbCall = false;
            		}
        		}
        		if (lNbCall && !getSpeakerEnabled() && fBluetoothCanRoute) {
        			// Si on a un déjà un appel à parler, il faut le terminer.
        			// On remet l'application par dessus.
        			if (getNbValidCall() > 1) {
        				setVolumeControlToApp(false);
        				setVolumeControlToApp(true);
        			}
        			fBluetoothNeedAnswer = false;
        			fBluetoothNeedDrop = true;
        		}
    		}
		}
		
	    /**
	     * Handles each registered broadcast. Adapter on and off open or close the profiles, and an
	     * SCO audio drop on a non-vendor headset counts as a button press. ACL connect and
	     * disconnect update the connected flag for the Handler, vendor events are parsed, and the
	     * SCO state keeps fBluetoothScoOn in step.
	     */
	    @Override
        public void onReceive(Context context, Intent intent) {
	    	if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
	    		int lState =  intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
	    		Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: "
	    				+ intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0)
	    				+ " -> " + lState);
	    		switch (lState) {
				case BluetoothAdapter.STATE_OFF:
					Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
					BluetoothDeviceClose();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
					BluetoothDeviceOpen(context);
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
					break;
				default:
					break;
	    		}
	    	} else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
	    		int lState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
	    		switch (lState) {
	    			case BluetoothHeadset.STATE_AUDIO_CONNECTED:
	    				Log.d("Audio","Bluetooth: Audio connected");
	    				break;
	    			case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
	    				// A non-vendor headset's audio disconnect is taken as a button press; for
	    				// the vendor headset only rerouting happens during a call.
	    				if (!fBluetoothIsPlantronics) {
		    				// Attention, c'est peut-être un plantronics qui a envoyé ce message.
	    					_ApplyButtonAction();
	    				} else {
		                	if (hasActiveCall()) {
		            			setVolumeControlToApp(true);
		                	}
	    				}
	    				Log.d("Audio","Bluetooth: Audio disconnected");
	    			default:
	    				break;
	    		}
	    	}


	       if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
	               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	               Log.i("Audio", "Bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + device + ") connected!");
	               
	               // ACL events set the connected flag directly; the Handler applies the rerouting
	               // on its next pass.
	               fBluetoothDeviceIsConnected = true;
	               fBluetoothDeviceConnectedName = device.getName();
	               fBluetoochConnectionChanged = true;
	       }
	       if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
	               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	               Log.i("Audio", "Bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + device + ") disconnected!");

	               fBluetoothIsPlantronics = false;
	               fBluetoothDeviceIsConnected = false;
	               fBluetoothDeviceConnectedName = "";
	               fBluetoochConnectionChanged = true;
	       }


	       if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
	    	   BluetoothDevice lDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    	   if (lDevice != null) {
	    		   int lState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
	    		   int lPreviusState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
	        	   Log.i("Audio", "Bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + lDevice.getName() + " state " + lPreviusState + " -> " + lState);
	    	   }
	       }


	       if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intent.getAction()) )  {
	            generateMessageFromEvent(intent);
	       }


	       if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
	    	   int lState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
	    	   switch (lState) {
	    	   case AudioManager.SCO_AUDIO_STATE_CONNECTING:
	    		   // On est entrain de se connecter
	    		   break;
	    	   case AudioManager.SCO_AUDIO_STATE_CONNECTED:
	    		   // On a rattraper la connection au bluetooth. On peut ajouter la main dessus.
	    		   fBluetoothScoOn = true;
	    		   break;
	    	   case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
	    		   // On a perdu la connection au casque, il faut arrêter la session d'écoute.
	    		   if (!fBluetoothNeedDrop && !fBluetoothNeedAnswer) {
	    			   // A SCO drop while a button action is pending is left alone so the Handler
	    			   // can still act on that action.
	    			   stopRoutingAudioToBluetooth();
	    		   }
	    		   break;
	    	   case AudioManager.SCO_AUDIO_STATE_ERROR:
	    		   // On a un super gros problème. Normalement c'est un basique.
	    		   stopRoutingAudioToBluetooth();
	    		   break;
	    	   }
	       }
	    }
	}
	
	////////////////////////////////////////////////////////////////

	public class PlantronicsXEventMessage {
		/**
		 * Event names a vendor headset sends as argument 0 of +XEVENT; generateMessageFromEvent
		 * compares AUDIO, BUTTON, DON and DOFF.
		 */
		public static final String AUDIO_EVENT = "AUDIO";
		public static final String BUTTON_EVENT = "BUTTON";
		public static final String BATTERY_EVENT = "BATTERY";
		public static final String HEADSET_CONNECTED_EVENT = "HEADSET_CONNECTED";
		public static final String HEADSET_DISCONNECTED_EVENT = "HEADSET_DISCONNECTED";
		public static final String USER_AGENT_EVENT = "USER-AGENT";
		public static final String CALL_STATUS_CHANGED_EVENT = "CALL_STATUS_CHANGED_EVENT";
		public static final String LANG_EVENT = "LANG";
		public static final String CONNECTED_EVENT = "CONNECTED";
		public static final String SENSOR_STATUS_EVENT = "SENSORSTATUS";
		public static final String VOCALYST_EVENT = "VOCALYST";
		public static final String A2DP_EVENT = "A2DP";
		public static final String DON_EVENT = "DON";
		public static final String DOFF_EVENT = "DOFF";

		private String eventType;
		/**
		 * Extra values attached with addProperty; toString lists them after the event name.
		 */
		private  Map<String, Object> messageProperties =
				new HashMap<String, Object>();

		public PlantronicsXEventMessage(String eventType) {
			super();
			this.eventType = eventType;
		}
		public String getEventType() {
			return eventType;
		}
		public void addProperty(String name, Object value) {
			messageProperties.put(name, value);
		}
		public Map<String, Object> getProperties() {
			return messageProperties;
		}

		@Override
		public String toString() {
			// Produces the event name followed by each property as key:value, each preceded by a
			// bullet entity.
			StringBuilder resultString = new StringBuilder();
			resultString.append("Plantronics Event " + eventType);
			if(!messageProperties.isEmpty()){
				resultString.append("Event Properties:");
				Iterator<String> iterator = messageProperties.keySet().iterator();

				while (iterator.hasNext()) {
					resultString.append("&#8226;");
					String key = iterator.next();
					resultString.append(key);
					resultString.append(":");
					resultString.append(messageProperties.get(key));
					resultString.append("");
				}
			}
			return resultString.toString();
		}
	}

}
