package com.galvevik.vera.softphone.amsip;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.util.Log;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener {
	final static String tag;
    private static boolean fCheckNetWorkReady = false;
    private long fWaitingNetwork;
    protected static volatile AmsipTask fAmSipTask = null;

    private String fIPAddress; // ip of current connection

    private ConnectivityManager fConnectivityManager = null;

    private SoftphoneTerminal fTerminalLst = null;
    private int fNetworkstartedAsSecure;
    private int fLastConection;

    ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);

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
                                if((fNetworkstartedAsSecure & 0x0F0) ==0) {
                                    Log.e("softphone","send event ringing");
                                    mySESSION.setSessionEvent(AmSipCall.sSessionEvent.eSession_Ringing);
                                }
                            }
                            mySESSION.updateFromEvt(evt);
                        } else {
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
                        case 22: {
                            mySESSION.Free();
                        }
                        break;
                        case 16:
                            if (mySESSION != null) {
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
                                int startIndex = preferredIdentity.indexOf("sip:") + "sip:".length();
                                int endIndex = preferredIdentity.indexOf("@");
                                String identity = preferredIdentity.substring(startIndex, endIndex);
                                if (!identity.isEmpty()) {
                                    Log.d("EXOSIP_CALL_REINVITE", "Setting peer name to " + preferredIdentity);
                                    mySESSION.setPeerNameRaw(preferredIdentity);
                                }
                                mySESSION.updateEvt(evt);
                            }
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
                                        mySESSION.setNeedRingBackTone(true);
                                    }
                                break;
                                case 183:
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
                                    fAmSipTask.amsessionanswerrequest(tid, did, 202);
                                    if (mySESSION.getAmSipCall().getTerminalOwner() != getTerminalByLogin(connectWithID)) {
                                        _tonePlayReferToNewTerminal();
                                    }
                                    mySESSION.wantReferTo(referTo, connectWithID);
                                }
                            }
                            String eventName = null;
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
                            if (eventName == null) {
                                fAmSipTask.amsessionanswerrequest(tid, did, 200);
                            }
                        }
                        break;

                        case 12: {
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

    private String addTransportProtocol(String urlString, String transprotProtocol) {
        String result = urlString;
        int queryIndex = urlString.indexOf('?');
        if (queryIndex != -1) {
            String transport = ";transport=" + transprotProtocol;
            result = urlString.substring(0,queryIndex) + transport + urlString.substring(queryIndex);
        }
        return result;
    }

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
        return addressIpType == -1;
	}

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
                                exec.schedule(() ->
                                        {
                                            terminal.NetworkRetablish(0);
                                        }
                                ,2,TimeUnit.SECONDS);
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
            fLastConection = _IsForbidIP(bestIpData) ? 0 : myConnection;
        }
        catch (Exception e) {
            Log.d(tag, "Exception due to: " + e.getMessage());
        }
    }

    private String findConnectableAddress(AmsipTask task) {
        String address = guessIp(task, 2);
        if (address != null) {
            return address;
        }
        return guessIp(task, 10);
    }
    
    
}
