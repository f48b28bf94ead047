package com.galvevik.vera.softphone.amsip;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AmsipMediaCodecInfo;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.MSH264AHDecoder;
import com.beldanix.amsip.MSH264AHEncoder;

/**
 * Engine around the shared amsip task: starts the SIP network once, pushes stack options, picks
 * H264 codecs and turns registration events into terminal state. Also receives call events as a
 * terminal call listener.
 */
public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener {

    static final String tag;
    private int fAudioFilterMode = 2;
    private long fWaitingNetwork, fTimerCheckQuality, fWaitingNetworkDelayAlert;
    private int fIPMode = 0;
    private int fNetworkstartedAsSecure;
    private int fSIPTLSFlags = 335544320;
    private boolean fVideoH264EncHwd = false;
    private boolean fVideoH264DecHwd = false;
    private Handler fOnRun;
    /**
     * Static, so it is shared by every engine. Once a start succeeds, later calls skip
     * amnetworkstart and only configure when their mask equals the stored fNetworkstartedAsSecure.
     */
    private static boolean fNetworkstarted = false;
    private final String fAgentName;
    private final String fAppName;
    private final String fAppVersion;
    private ISoftphoneSystemListener fSoftphoneSystemListener;

    /**
     * Volatile static: one task shared by all engines, read from the event path and from init.
     */
    protected volatile static AmsipTask fAmSipTask = null;


    public interface ISoftphoneSystemListener {
        public void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties pProperty);
    }

    /**
     * Needs fAmSipTask non-null; only called from _InitAmSipNetwork after that check. Both codec
     * infos are cleared first, so a device with no AVC codec or no loaded finder keeps no earlier
     * choice. If codec_loaded is false, none of the encoder or decoder options are set.
     */
    private void setupPreferenceH264Filter() {

        MSH264AHEncoder.mMediaCodecInfo = null;
        MSH264AHDecoder.mMediaCodecInfo = null;
        if (AmsipMediaCodecFinder.codec_loaded) {
            if (!AmsipMediaCodecFinder.AvcEncoders.isEmpty()) {
                //register
                int ret = fAmSipTask.registermsh264mediaencoder(Build.VERSION.SDK_INT);
                // The result is only logged; a codec is selected from the list whatever
                // registration returned.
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
                    // Default choice is the first encoder the finder listed.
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
                    // Default choice is the first decoder the finder listed.
                    MSH264AHDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
                    Log.i("softphone", "MSH264AHDecoder H264 default selected = " + MSH264AHDecoder.mMediaCodecInfo.getName() + " (" + MSH264AHDecoder.mMediaCodecInfo.mColorFormat + ")");
                }
            }

            // The hardware encoder is taken only when the flag is set and an encoder was selected.
            // The two software encoders always get the opposite option id to the hardware one, so
            // exactly one side is chosen.
            if (fVideoH264EncHwd && MSH264AHEncoder.mMediaCodecInfo != null) {
                fAmSipTask.amoptionsetoptionstring(1023, "MSH264AHEnc");
                fAmSipTask.amoptionsetoptionstring(1024, "MSX264Enc");
                fAmSipTask.amoptionsetoptionstring(1024, "MSOPENH264Enc");
            } else {
                fAmSipTask.amoptionsetoptionstring(1024, "MSH264AHEnc");
                fAmSipTask.amoptionsetoptionstring(1023, "MSX264Enc");
                fAmSipTask.amoptionsetoptionstring(1023, "MSOPENH264Enc");
            }

            // Same rule for decoding: the flag alone is not enough without a selected decoder.
            if (fVideoH264DecHwd && MSH264AHDecoder.mMediaCodecInfo != null) {
                fAmSipTask.amoptionsetoptionstring(1023, "MSH264AHDec");
            } else {
                fAmSipTask.amoptionsetoptionstring(1024, "MSH264AHDec");
            }
        }
    }

    // pProtocol bits: 0x100 = TLS signalling, 0x1 = SRTP, 0xF0 = ICE
    private boolean _InitAmSipNetwork(final int pProtocol) {

        // Returns true only when options were applied and the task was started; false when the
        // task is null, the network start failed, or the network already runs with another
        // protocol mask.
        boolean nStarted = false;
        try {
            if (fAmSipTask != null) {

                String transport = "";
                String agentName = "";
                int network_ret = 0;

                // Transport is only TLS or TCP; with 0x100 unset, TCP is used.
                if (!fNetworkstarted) {
                    //transport
                    if ((pProtocol & 0x100) != 0) {
                        transport = "TLS";
                    } else {
                        transport = "TCP";
                    }
                    network_ret = fAmSipTask.amnetworkstart(transport, 0);
                    fNetworkstarted = network_ret >= 0;

                    // Stored even when the start failed, so a retry with the same mask starts
                    // again because fNetworkstarted stayed false.
                    this.fNetworkstartedAsSecure = pProtocol;
                }
                // A call with a different mask than the one the network started with configures
                // nothing and returns false.
                if (fNetworkstarted && this.fNetworkstartedAsSecure == pProtocol) {
                    //agent
                    if (fAgentName != null && !fAgentName.isEmpty()) {
                        agentName = fAgentName;
                    } else {
                        // Spaces become underscores. App "My App" at version "2.1 b" gives
                        // "...-My_App_2.1_b/<library version>/mobile-a". A null fAppName or
                        // fAppVersion throws here and lands in the NPE handler.
                        agentName = "VoicePad-" + fAppName.replace(' ', '_') + "_" + fAppVersion.replace(' ', '_') + "/" + fAmSipTask.amoptiongetversion() + "/" + "mobile-a";
                    }

                    //All Parameter
                    fAmSipTask.amoptionsetuseragent(agentName);

                    _EnableCodecList(false);

                    fAmSipTask.amoptionselectinsoundcard(0);
                    fAmSipTask.amoptionselectoutsoundcard(0);

                    fAmSipTask.amoptionenableechocanceller(0, 0, 0);
                    fAmSipTask.amoptionsetvolumegain(1.0f, (float) 0.95);
                    fAmSipTask.amoptionsetjittermode(-40);
                    fAmSipTask.amoptionvideosetjittermode(-20);

                    fAmSipTask.amoptionsetaudiooptioninteger(5000, 32000);

                    // Default fAudioFilterMode 2 passes true; any other mode passes false.
                    _AudioFilter(fAudioFilterMode == 2);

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
                        fAmSipTask.amoptionsettlscertificate(null, null, null, null, "HIGH:-COMPLEMENTOFDEFAULT", fSIPTLSFlags, 0);
                        fAmSipTask.amoptionsetoptioninteger(0, 0);
                    }//TLS
                    //RTPAVP
                    if ((pProtocol & 0x1) != 0) {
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
                        fAmSipTask.amoptionsetoptioninteger(9001, 0);
                        fAmSipTask.amoptionsetoptioninteger(-1000, getInternalVideoPort());
                    }//!ICE
                    //Video
                    if (getVideoEnable(false)) {
                        // Logs the flag as it is before configureH264Hardware runs below.
                        Log.i("softphone", "VideoHardware wanted: " + fVideoH264EncHwd);
                        fAmSipTask.amoptionsetoptionstring(1023, "MSVideoOutGlAndroid");
                        fAmSipTask.amoptionsetoptionstring(1024, "MSVideoOutAndroid");

                        //default parameters
                        configureH264Hardware(true, 40);
                        // Reads fVideoH264EncHwd and fVideoH264DecHwd, so anything that sets them
                        // must run before this call.
                        setupPreferenceH264Filter();
                    }
                    //!Video
                    nStarted = true;
                }
                //ThreadRun
                if (nStarted) {
                    // Timer and task start happen only after a full configuration; the task posts
                    // to fOnRun.
                    fTimerCheckQuality = _TimerStart(1);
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
     * Always signals NoNetwork to the terminal. A new wait starts only when none is running. Needs
     * pUserInfos non-null.
     */
    private void _NetworkError(SoftphoneTerminal pUserInfos, final int pCode, final String pErrorInfo) {
        pUserInfos.sendEvent(null, null, AmSipCall.sSessionEvent.eSession_NoNetwork);
        if (fWaitingNetwork == 0) {
            if (pUserInfos.getConnexionStatus() == SoftphoneTerminal.sCnxStatus.eStatus_Run) {
                // Wait time is the register expiry capped at 11 s: expiry 3600 waits 11 s, expiry
                // 5 waits 5 s.
                int nRegisterExpire = pUserInfos.RegisterExpireInS();
                if (nRegisterExpire > 0) {
                    if (nRegisterExpire > 11) {
                        fWaitingNetwork = _TimerStart(11);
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
            // With no wait running (not in Run state or no expiry), the timeout error is raised at
            // once. Otherwise a 2 s alert timer starts and the listener is told about the network
            // event.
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

    /**
     * Acts only while a wait is running. Clears both timers so a later _NetworkError can start a
     * new wait. The listener is notified only when pNotify is true.
     */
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
     * Negative msg.what is ignored; 0 is a successful registration and 1 a failure. msg.obj
     * carries the event handle as a Long; a missing obj gives handle 0. Events for unknown
     * register ids are dropped.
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
                if (vUserInfo.isUnregisterAtSignOutOnly()) {
                    vUserInfo.setServerUserAgent(fAmSipTask.ameventgetresponseheader(lEvtHandle, "user-agent", 0));
                    vUserInfo.setSwyxPnsVersion(fAmSipTask.ameventgetresponseheader(lEvtHandle, "x-ippbxpnsrv", 0));
                }
                switch (msg.what) {
                    case 0:
                        // A successful registration ends any network wait and notifies the
                        // listener.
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
                        // Expiry is looked up in this order: the response Expires header; the
                        // expires of the response contact whose URI matches the request contact;
                        // the highest expires among all response contacts; the request Expires
                        // header. If none is found, the current interval is kept.
                        if (lRegisterExpire == null || lRegisterExpire.length() == 0) {
                            //no expires header: look for it in the contact headers
                            //extract the uri of the request contact
                            String lContactResponse = null;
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
                            // Contacts are read by index until one is missing, has no "<...>", or
                            // has no "expires=" after the '>'. A contact whose expires does not
                            // parse does not end the loop.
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
                                                    if (lContactExpire.equalsIgnoreCase(lContactRequest)) {
                                                        lRegisterExpire = lContactResponse;
                                                    }
                                                    //keep the highest value
                                                    lRegisterExpireInt = Integer.parseInt(lContactResponse);
                                                    // Only values larger than the running maximum are
                                                    // kept, so a 0 expiry never replaces a found value.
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
                                lRegisterExpireInt = Integer.parseInt(lRegisterExpire);
                                // A positive expiry sets the interval and moves to Run unless the
                                // terminal was stopped. An expiry of 0 means the binding ended, so
                                // the terminal goes to Stop. Negative values also give Stop. A
                                // value that does not parse changes nothing.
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
                            // With no expiry anywhere, the current interval is written back
                            // unchanged and the terminal still moves to Run unless stopped.
                            vUserInfo.setExpireInterval(vUserInfo.getExpireInterval());
                            if (vUserInfo.getConnexionStatus() != SoftphoneTerminal.sCnxStatus.eStatus_Stop) {
                                vUserInfo.setConnexionStatus(SoftphoneTerminal.sCnxStatus.eStatus_Run);
                            }
                        }
                        break;
                    case 1:
                        if (lErrorInfo == null) {
                            lErrorInfo = "Timeout";
                        }
                        // Status 0 means no SIP response came back, which is handled as a network
                        // loss; the reason defaults to "Timeout".
                        if (lErrorCode == 0) {
                            _NetworkError(vUserInfo, lErrorCode, lErrorInfo);
                        } else {
                            switch (lErrorCode) {
                                case 401: // Unauthorized
                                case 408: // Request Timeout
                                    // The login error is raised only when incLoginFail returns
                                    // false.
                                    if (!vUserInfo.incLoginFail()) {
                                        vUserInfo.setConnexionError(SoftphoneTerminal.sNoaNetError.eError_LoginFail, lErrorCode, lErrorInfo);
                                    }
                                    break;
                                case 423: {
                                    String lMinExpires = fAmSipTask.ameventgetresponseheader(lEvtHandle, "min-expires", 0);
                                    if (lMinExpires != null && !lMinExpires.isEmpty()) {
                                        // Values longer than 13 characters lose their first 13,
                                        // the length of "Min-Expires: ". "Min-Expires: 3600" gives
                                        // "3600", while a bare "3600" is kept as is. A value that
                                        // does not parse, or is not positive, leaves the interval
                                        // unchanged.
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

    private boolean _evtHaveRTPVideoInRequest(long pEvtHandle) {
        final int vDirInt = fAmSipTask.ammessagegetrequestvideortpdirection(pEvtHandle);
        // Directions 0 to 2 count as video present; negative values and values of 3 or more mean
        // no video stream.
        return (vDirInt >= 0 && vDirInt < 3);
    }

    private boolean _evtHaveRTPVideoInResponse(long pEvtHandle) {
        final int vDirInt = fAmSipTask.ammessagegetresponsevideortpdirection(pEvtHandle);
        // Same range rule as the request side, applied to the response.
        return (vDirInt >= 0 && vDirInt < 3);
    }
}
