/*
 * Keeps the list of SIP calls for one account and drives that account's registration through the
 * AmsipTask held statically by SoftphoneEngine. setCnxSettings stores and normalises the server,
 * proxy and identity. startCnx then resolves the proxy host on a short-lived thread and starts a
 * registration, adding push parameters when app id, token and device id are all set.
 * setConnexionStatus moves the terminal between Start, Run and Stop and reports each change to
 * listeners through sendEvent. setConnexionErrorForce records errors and may stop the connection,
 * and NetworkRetablish re-registers and refreshes or holds sessions after a network change. Call
 * actions look calls up by id and delegate to AmSipCall.
 */
package com.galvevik.vera.softphone.amsip;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A SoftphoneTerminal which manage a list of communication.
 * Containing each connection and call parameters.
 */
// extends ArrayList<AmSipCall>
public class SoftphoneTerminal extends ArrayList<AmSipCall> {
  /**
   * Connection lifecycle; setConnexionStatus refuses to move from Run back to Start, and every
   * call is freed when Stop is entered.
   */
  public enum sCnxStatus {eStatus_Start, eStatus_Run, eStatus_Stop}
  /**
   * Error kinds kept in fConnexionError; setErrorFromAmSip maps negative stack results onto some
   * of them.
   */
  public enum sNoaNetError {
    eError_No, eError_Params, eError_ServerNotFound, eError_Refused, eError_Misc, eError_Internal, eError_LoginFail, eError_TimeOut, eError_End,
    eError_BufferFull
  }

  public enum sSystemProperties {eNil, eSpeakerMode, eScreenOnOff, eBluetoothStream, eBluetoothButtonClick, eNetworkEvent}

  /**
   * Called by sendEvent for every non-null registered listener; terminal-wide events such as
   * Create, LogIn or LogOut pass null for both the call and the session.
   */
  public interface ISoftphoneCallListener {
    void DoOnCallEvent(SoftphoneTerminal iTS, AmSipCall iReceiverCall, AmSipCall.AmSipSession iAmSipSessionID, AmSipCall.sSessionEvent iSessionEvent);
  }

  static final String tag = "SoftphoneTerminal";

  /**
   * Secure mode is one int of bit fields: the low nibble selects RTP or SRTP, the next nibble is
   * tested by setCnxSettings to force advanced codecs, and the high byte selects plain SIP or SIP
   * over TLS.
   */
  protected static final int eSecureMode_RTPModeMask = 0xF;
  protected static final int eSecureMode_RTP = 0;
  protected static final int eSecureMode_SRTP = 1;
  protected static final int eSecureMode_St4KModeMask = 0xF0;
  protected static final int eSecureMode_St4K = 0x111;
  protected static final int eSecureMode_SIPModeMask = 0xFF00;
  protected static final int eSecureMode_SIP = 0;
  protected static final int eSecureMode_SIPTLS = 0x100;
  /**
   * Push type string passed to amregisterstartwithparameterspn whenever the push variant of
   * registration is used.
   */
  private static final String PN_TYPE = "fcm";
  protected SoftphoneTerminal fNext;
  private SoftphoneEngine fSoftphoneEngine;
  /**
   * Static counter shared by all terminals; each new terminal takes the next value, so the first
   * one gets id 1.
   */
  private static int gSoftphoneIDInc = 0;
  /**
   * Static and shared by all terminals, so call ids from GenerateCallId are unique across
   * terminals, starting at 1.
   */
  private static int fNextCallId = 0;
  private sCnxStatus fConnexionStatus = sCnxStatus.eStatus_Stop;
  private sNoaNetError fConnexionError = sNoaNetError.eError_No;
  private String fErrorStr;
  private int fErrorCode;
  /**
   * Listener slots may hold null: removal clears a slot, and addDoOnCallEvent reuses such a slot
   * before growing the array.
   */
  private ISoftphoneCallListener[] fCallListenerLst = null;
  private String fCommunity = "";
  private String fServerAddress = "";
  private String fProxy = "";
  private int fProxyPort = 0;
  private String fUserLogin = "";
  private String fUserLoginSuffix = "";
  private String fPassword = "";
  private String fUserIdentity = "";
  private String fAppId = "";
  private String fDeviceId = "";
  private String fPnToken = "";
  /**
   * Registration lifetime in seconds, used both for the stack calls and for the local countdown in
   * RegisterExpireInS.
   */
  private int fExpireInterval = 0;
  private boolean fUnregisterAtSignOutOnly = false;
  /**
   * Positive means the stack holds a registration under this id; 0 means a start is in progress or
   * an unregister has completed; -1 means none (after clearCnxParams, a Stop, or a start refused
   * for missing parameters).
   */
  private int fRegisterID;
  /**
   * Set by network steps 0 and 3 when they re-register; steps 1 and 4 do nothing unless it is set.
   */
  private boolean fInWaitNetwork;
  /**
   * Set in step 1 when sessions were put on hold only because no call was active; step 4 reads it
   * to take them off hold again.
   */
  private boolean fHoldByWaitNetwork;
  private boolean fCanReceiveCall;
  /**
   * Counted by incLoginFail and reset to zero whenever the status enters Start or is set to Run.
   */
  private int fNbLoginFailed;
  /**
   * elapsedRealtime in milliseconds of the last successful register. It is cleared for any status
   * other than Run, which makes isRegistered false until the next success.
   */
  private long fLastRegisterSucessReceived;
  /**
   * Set by a user start and cleared by a user stop; an automatic start proceeds only while it is
   * true.
   */
  private boolean fUserWantConnected = false;
  private boolean fMuted = false;
  /**
   * Selects which mute behaviour AmSipCall applies; setMuteModeAsSIPMode switches it around a mute
   * toggle.
   */
  private boolean fMuteBySIP = false;
  private int fSecureMode;
  private boolean fSupportAdvancedCodecs;
  private boolean fIsStop;
  /**
   * Raised by network steps 1 and 4 when no call is left, and cleared by every start or stop;
   * WantStop reports it only while the status is not Stop.
   */
  private boolean fWantStop = false;
  private long fLastNetworkChangeTimestamp = 0;
  private String serverUserAgent = "";
  private String swyxPnsVersion = "";
  private String fIPAddress = "";
  private final int fSoftphoneID = ++gSoftphoneIDInc;

  /**
   * addDoOnCallEvent must run before sendEvent, because sendEvent walks fCallListenerLst and the
   * array only exists once a listener has been added; the engine therefore receives the Create
   * event.
   */
  public SoftphoneTerminal(SoftphoneEngine iSoftphoneEngine) {
    Log.d(tag, "Create terminal with id: " + fSoftphoneID);
    fSupportAdvancedCodecs = false;
    clearCnxParams();

    fSoftphoneEngine = iSoftphoneEngine;
    addDoOnCallEvent(fSoftphoneEngine);
    sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Create);
  }

  /**
   * Iterating over an array snapshot keeps the loop valid if freeing a call removes it from this
   * list. Destroy is sent before the engine is unregistered as a listener, so the engine still
   * sees it. stopCnx is then run as a user action, which also clears fUserWantConnected.
   */
  public final void Free() {
    Log.d("SoftphoneEngine", "Free() terminal");
    AmSipCall[] calls = toArray(new AmSipCall[size()]);
    for (AmSipCall call : calls) {
      call.Free();
    }
    sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Destroy);
    removeDoOnCallEvent(fSoftphoneEngine);
    stopCnx(true, false);
    fSoftphoneEngine = null;
    fNext = null;
  }

  public final boolean IsInStop() {return fIsStop;}

  private void SetWantStop() {
    fWantStop = true;
    Log.d("Terminal", "WantStop");
  }

  /**
   * True after a network step asked for a stop, until the terminal actually reaches Stop.
   */
  public boolean WantStop() {return fWantStop && !IsInStop();}

  /**
   * Zero leaves the error untouched, and any code not listed becomes eError_Misc. For example, -12
   * becomes ServerNotFound with the text "unknown host". The error code is always stored as 0, so
   * getLastErrorStr(true) returns an empty string for these errors.
   */
  private final void setErrorFromAmSip(int iErrorCode) {
    switch (iErrorCode) {
    case 0:
      break;
    case -4:
      setConnexionError(sNoaNetError.eError_BufferFull, 0, "no memory");
      break;
    case -10:
      setConnexionError(sNoaNetError.eError_Refused, 0, "no network");
      break;
    case -11:
      setConnexionError(sNoaNetError.eError_Refused, 0, "busy network port");
      break;
    case -12:
      setConnexionError(sNoaNetError.eError_ServerNotFound, 0, "unknown host");
      break;
    default:
      setConnexionError(sNoaNetError.eError_Misc, 0, "???");
      break;
    }
  }

  /**
   * Waits at most 300 ms for the lookup. If it has not finished, shutdownNow interrupts it and
   * registration continues without a gateway address. The interrupt flag is restored so callers
   * can still see it.
   */
  private void WaitDNSResolve(ExecutorService service) {
    service.shutdown();
    try {
      if (!service.awaitTermination(300, TimeUnit.MILLISECONDS)) {
        service.shutdownNow();
      }
    } catch (InterruptedException e) {
      service.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Takes the text after the first ':' of the proxy and strips a trailing ":port" when a port is
   * configured. For example, "sip:gw:5070" with port 5070 gives "gw:5070" and then "gw". With port
   * 0 or a different suffix, the text is kept as is.
   */
  private String getProxyHostForLookup() {
    String lHost = getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1);
    String lPortSuffix = ":" + fProxyPort;
    if (fProxyPort != 0 && lHost.endsWith(lPortSuffix)) {
      lHost = lHost.substring(0, lHost.length() - lPortSuffix.length());
    }
    return lHost;
  }

  /**
   * Returns true when a registration is held, already starting or just started, and false
   * otherwise. The gateway lookup, the secure mode check and the choice of register call all
   * happen here, before fRegisterID and fCanReceiveCall are set.
   */
  private final boolean startCnxReal(boolean iFromUser) {
    if (iFromUser) {
      fUserWantConnected = true;
    }
    fWantStop = false;
    // Without the user's wish to connect or without server and identity, a Params error and
    // LoginNot are reported when no registration is held. fRegisterID is left at -1, so the method
    // returns false in that case.
    if (!fUserWantConnected || !getHasCnxParam()) {
      if (fRegisterID <= 0) {
        fRegisterID = 0;
        setConnexionError(sNoaNetError.eError_Params, 0, "");
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LoginNot);
        fRegisterID = -1;
      }
      return (fRegisterID > 0);
    }
    // A start already in progress counts as success and must not start a second registration.
    if (fConnexionStatus == sCnxStatus.eStatus_Start) {
      return true;
    }

    // With a registration already held, or when the engine refuses to connect, nothing new is
    // started. If the registration has not expired, LogIn is sent now and again 10 ms later. new
    // Handler() throws on a thread without a Looper, which the empty catch absorbs.
    if (fRegisterID > 0 || !fSoftphoneEngine.getCanConnect()) {
      if (isRegistered()) {
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogIn);
        try {
          (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
              if (isRegistered()) {
                sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogIn);
              }
            }
          }, 10);
        } catch (Exception e) {
        }
        return true;
      } else {
        return false;
      }
    }
    // Entering Start clears the previous error, resets the failure count and sends Initiated.
    fInWaitNetwork = false;
    setConnexionStatus(sCnxStatus.eStatus_Start);
    AmsipTask lAMSIPTask = SoftphoneEngine.fAmSipTask;
    if (lAMSIPTask != null) {
      // Zero marks the start as in progress until the stack returns the real id.
      fRegisterID = 0;
      if (getProxyFullAdd() != null) {
        // The gateway address is cleared first, so it stays empty when the lookup fails or times
        // out.
        lAMSIPTask.amoptionsetipv4forgateway("");

        // The lookup runs on its own thread so WaitDNSResolve can cap the wait at 300 ms.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
          InetAddress iInetAddress;
          try {
            iInetAddress = InetAddress.getByName(getProxyHostForLookup());
          } catch (Exception e) {
            iInetAddress = null;
            Log.w("SIP", "Can't resolve HostName " + getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1));
          }
          if (iInetAddress != null && iInetAddress.getHostAddress().length() != 0) {
            Log.i("SIP", "HostName :" + getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) + "=" + iInetAddress.getHostAddress());
            lAMSIPTask.amoptionsetipv4forgateway(iInetAddress.getHostAddress());
          }
        });
        WaitDNSResolve(service);
      }
      // If the engine cannot use this secure mode, only an Internal error is set, fRegisterID
      // stays 0 and the failure path below stops the connection.
      if (fSoftphoneEngine == null || !fSoftphoneEngine.canThisSecureMode(getSecureMode())) {
        setConnexionError(sNoaNetError.eError_Internal, 0, "Secure NetWork cannot mix with no Secure");
      } else {
        // Holds a wake lock for 5000 ms so the device stays awake while the register request goes
        // out.
        AmsipWakeLock.acquireOutgoingWakeLock(5000);

        // The push variant is used only when app id, push token and device id are all non-null and
        // non-empty. The device id is sent as a quoted "<urn:uuid:...>" instance value.
        if (fAppId != null && !fAppId.isEmpty() && fPnToken != null && !fPnToken.isEmpty() && fDeviceId != null && !fDeviceId.isEmpty()) {
          Log.i("SIP", "amregisterstartwithparameters");
          fRegisterID = lAMSIPTask
              .amregisterstartwithparameterspn(getIdentity(), "sip:" + getServer(), (getProxyFullAdd() != null) ?
                      getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) :
                      "", getExpireInterval(), PN_TYPE, fAppId, fPnToken, "\"<urn:uuid:" + fDeviceId + ">\"");
        } else {
          fRegisterID = lAMSIPTask
              .amregisterstart(getIdentity(), "sip:" + getServer(), (getProxyFullAdd() != null) ? getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) : "", getExpireInterval());
        }
      }
      // A non-positive id from the stack is mapped to an error, and the connection is stopped with
      // its calls disposed.
      fCanReceiveCall = (fRegisterID > 0);
      if (fRegisterID <= 0) {
        setErrorFromAmSip(fRegisterID);
        stopCnx(false, true);
      }
      return fCanReceiveCall;
    }
    return false;
  }

  /**
   * Called when the last call is removed; the terminal returns to Stop unless it still holds a
   * registration able to receive calls.
   */
  private void doOnNoCall() {
    if (!fCanReceiveCall) {
      setConnexionStatus(sCnxStatus.eStatus_Stop);
    }
  }

  /**
   * The first error sticks unless iWantChange is set. For example, Refused followed by an unforced
   * Misc keeps Refused, but the stop logic below still runs. While not stopped, an error drops the
   * calls at once (in sign-out-only mode, Refused instead just reports LoginNot). A full stop that
   * disposes the calls follows 400 ms later.
   */
  private final void setConnexionErrorForce(sNoaNetError iNoaNetError, int iErrorCode, String iErrorStr, boolean iWantChange) {
    Log.d("SIP", "setConnexionErrorForce");
    Log.d("SIP", "isUnregisterAtSignOutOnly " + isUnregisterAtSignOutOnly());
    if (fConnexionError == sNoaNetError.eError_No || iWantChange) {
      fConnexionError = iNoaNetError;
      fErrorStr = iErrorStr;
      fErrorCode = iErrorCode;
    }
    if (fConnexionError != sNoaNetError.eError_No && fConnexionStatus != sCnxStatus.eStatus_Stop) {
      if (!isUnregisterAtSignOutOnly()) {
        stopCnx(false, false);
      } else if (fConnexionError == sNoaNetError.eError_Refused) {
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LoginNot);
      }
      try {
        (new Handler()).postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!isUnregisterAtSignOutOnly()) {
              stopCnx(false, true);
            }
          }
        }, 400);
      } catch (Exception e) {
      }
    }
    // A forced reset to eError_No, as done on entering Start, also clears the text and code.
    if (fConnexionError == sNoaNetError.eError_No) {
      fErrorStr = "";
      fErrorCode = 0;
    }
  }

  /**
   * Counts a failure and tells whether another try is allowed. Starting from 0 it returns true,
   * true, then false on the third failure and after.
   */
  protected final boolean incLoginFail() {
    return ++fNbLoginFailed < 3;
  }

  /**
   * Stores the IP address guessed by the stack and the time of success, which restarts the
   * RegisterExpireInS countdown. It then runs network step 1 so sessions waiting on the network
   * get refreshed.
   */
  protected final void registerSuccessReceived() {
    AmsipTask lAMSIPTask = SoftphoneEngine.fAmSipTask;
    try {
      if (lAMSIPTask != null) {
        fIPAddress = lAMSIPTask.amnetworkguessip(0);
        fLastRegisterSucessReceived = SystemClock.elapsedRealtime();
        NetworkRetablish(1);
      } else {
        Log.d("SoftphoneEngine", "registerSuccessReceived() failed due to: amSipTask is null ");
      }
    } catch (Exception e) {
      Log.d("SoftphoneEngine", "registerSuccessReceived() failed due to: " + e.getMessage());
    }
  }

  /**
   * Each step updates the network change timestamp. Steps 0 and 3 replace the registration with a
   * new one, or unregister if the terminal is stopping. Step 1 runs after a register success and
   * refreshes sessions with new SDP. Step 4 takes sessions off hold when step 1 held them, and
   * step 2 does nothing.
   */
  protected final void NetworkRetablish(int iStep) {
    fLastNetworkChangeTimestamp = SystemClock.elapsedRealtime();
    switch (iStep) {
    case 0:
      Log.w("SIP", "Network retablished Phase 1/3.");
      // The old registration is removed before a new one is started, and fRegisterID takes the new
      // id. When stopped and not in sign-out-only mode, the old id is unregistered instead.
      if (fRegisterID > 0) {
        if (!IsInStop()) {
          SoftphoneEngine.fAmSipTask.amregisterremove(fRegisterID);
          SoftphoneEngine.fAmSipTask.amoptionsetoptioninteger(1037, 1);
          if (fAppId != null && !fAppId.isEmpty() && fPnToken != null && !fPnToken.isEmpty() && fDeviceId != null && !fDeviceId.isEmpty()) {
            Log.i("SIP", "amregisterstartwithparameters ");
            fRegisterID = SoftphoneEngine.fAmSipTask
                .amregisterstartwithparameterspn(getIdentity(), "sip:" + getServer(), (getProxyFullAdd() != null) ?
                        getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) :
                        "", getExpireInterval(), PN_TYPE, fAppId, fPnToken, "\"<urn:uuid:" + fDeviceId + ">\"");
          } else {
            fRegisterID = SoftphoneEngine.fAmSipTask
                .amregisterstart(getIdentity(), "sip:" + getServer(), (getProxyFullAdd() != null) ? getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) : "", getExpireInterval());
          }
        } else if (!isUnregisterAtSignOutOnly()) {
          Log.i("SIP", "Network reestablish -> amregisterstop");
          SoftphoneEngine.fAmSipTask.amregisterstop(fRegisterID);
        }
        fInWaitNetwork = true;
      }
      // Calls that are not yet ready to speak are dropped; established ones are kept for the
      // refresh in step 1.
      for (AmSipCall call : this) {
        if (!call.iReadyToSpeech()) {
          call.drop();
        }
      }
      return;
    case 1:
      if (fInWaitNetwork) {
        Log.w("SIP", "Network retablished Phase 2/3.");
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogIn);
        for (AmSipCall call : this) {
          if (call.getInDrop()) {
            call.drop();
          }
          if (!call.iReadyToSpeech()) {
            call.drop();
          } else {
            for (AmSipCall.AmSipSession session : call.getSessionsRAW()) {
              if (session.getHeld()) {
                // A session that was already held is refreshed still on hold. Both flags are
                // cleared here, so step 4 will do nothing afterwards.
                fInWaitNetwork = false;
                fHoldByWaitNetwork = false;
                SoftphoneEngine.fAmSipTask.amsessionrefreshwithnewsdpidwithhold(session.getDID(), 1);
              } else if (hasActiveCall()) {
                SoftphoneEngine.fAmSipTask.amsessionrefreshwithnewsdpid(session.getDID());
              } else {
                // With no live session, the session is refreshed on hold and the flag makes step 4
                // take it off hold later.
                fHoldByWaitNetwork = true;
                SoftphoneEngine.fAmSipTask.amsessionrefreshwithnewsdpidwithhold(session.getDID(), 1);
              }
            }
          }
        }
        // Without any live session, and outside sign-out-only mode, the terminal asks for a stop.
        if (!hasActiveCall() && !fUnregisterAtSignOutOnly) {
          SetWantStop();
        }
      }
      return;
    case 2:
      break;
    case 3:
      if (fRegisterID > 0) {
        if (!IsInStop()) {
          SoftphoneEngine.fAmSipTask.amregisterremove(fRegisterID);
          if (fAppId != null && !fAppId.isEmpty() && fPnToken != null && !fPnToken.isEmpty() && fDeviceId != null && !fDeviceId.isEmpty()) {
            Log.i("SIP", "amregisterstartwithparameters");
            fRegisterID = SoftphoneEngine.fAmSipTask
                .amregisterstartwithparameterspn(getIdentity(), "sip:" + getServer(), (getProxyFullAdd() != null) ?
                        getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) :
                        "", getExpireInterval(), PN_TYPE, fAppId, fPnToken, "\"<urn:uuid:" + fDeviceId + ">\"");
          } else {
            fRegisterID = SoftphoneEngine.fAmSipTask
                .amregisterstart(getIdentity(), "sip:" + getServer(), (getProxyFullAdd() != null) ? getProxyFullAdd().substring(getProxyFullAdd().indexOf(':') + 1) : "", getExpireInterval());
          }
        } else if (!isUnregisterAtSignOutOnly()) {
          Log.i("SIP", "Network reestablish -> amregisterstop");
          SoftphoneEngine.fAmSipTask.amregisterstop(fRegisterID);
        }
        fInWaitNetwork = true;
      }
      return;
    case 4:
      if (fInWaitNetwork) {
        Log.w("SIP", "Network retablished Phase 3/3.");
        // The flag is copied before both flags are cleared, so the loop still knows whether to
        // resume held sessions.
        boolean lHoldByWaitNetwork = fHoldByWaitNetwork;
        fInWaitNetwork = false;
        fHoldByWaitNetwork = false;
        for (AmSipCall call : this) {
          if (call.getInDrop()) {
            call.drop();
          }
          if (!call.iReadyToSpeech()) {
            call.drop();
          } else if (lHoldByWaitNetwork) {
            for (AmSipCall.AmSipSession session : call.getSessionsRAW()) {
              SoftphoneEngine.fAmSipTask.amsessionoffhold(session.getDID());
            }
          }
        }
        if (!hasActiveCall() && !fUnregisterAtSignOutOnly) {
          SetWantStop();
        }
      }
      return;
    default:
    }
  }

  /**
   * Removes the stack-side registration for fRegisterID; fRegisterID, the status and the calls are
   * left unchanged.
   */
  protected final void dropRegistration() {
    Log.i("SIP", "dropRegistration()");

    if (SoftphoneEngine.fAmSipTask != null) {
      SoftphoneEngine.fAmSipTask.amregisterremove(fRegisterID);
      SoftphoneEngine.fAmSipTask.amoptionsetoptioninteger(1037, 1);
    }
  }

  /**
   * Not forced, so an error already recorded is kept.
   */
  protected final void setConnexionError(sNoaNetError iNoaNetError, int iErrorCode, String iErrorStr) {
    setConnexionErrorForce(iNoaNetError, iErrorCode, iErrorStr, false);
  }

  /**
   * Run resets the failure count. Any other status clears the last success time, even when the
   * transition below is skipped. A change applies only when the status differs and is not Start
   * requested while Run.
   */
  protected final void setConnexionStatus(sCnxStatus iCnxStatus) {
    if (iCnxStatus == sCnxStatus.eStatus_Run) {
      fNbLoginFailed = 0;
    } else {
      fLastRegisterSucessReceived = 0;
    }
    if (iCnxStatus != fConnexionStatus && (iCnxStatus != sCnxStatus.eStatus_Start || fConnexionStatus != sCnxStatus.eStatus_Run)) {
      sCnxStatus lOldStatus = fConnexionStatus;
      fConnexionStatus = iCnxStatus;
      switch (iCnxStatus) {
      case eStatus_Start:
        fIPAddress = "";
        fIsStop = false;
        fNbLoginFailed = 0;
        fCanReceiveCall = fRegisterID > 0;
        setConnexionErrorForce(sNoaNetError.eError_No, 0, "", true);
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Initiated);
        break;
      case eStatus_Run:
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogIn);
        break;
      case eStatus_Stop:
        fIPAddress = "";
        fIsStop = true;
        if (lOldStatus == sCnxStatus.eStatus_Start) {
          sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LoginNot);
        } else {
          sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogOut);
        }
        // Each Free must take its call out of this list, or this loop would not end.
        while (size() != 0) {
          get(0).Free();
        }
        // Entering Stop always forgets the registration id and the ability to receive calls.
        fRegisterID = -1;
        fCanReceiveCall = false;
        break;
      }
    }
  }

  protected final int GenerateCallId() {
    return ++fNextCallId;
  }

  /**
   * fCallListenerLst must be non-null, which the constructor ensures; null slots left by removals
   * are skipped.
   */
  protected final void sendEvent(AmSipCall iAmSipCall, AmSipCall.AmSipSession iAmSipSession, AmSipCall.sSessionEvent lAmSipEvent) {
    for (int LISTCallEventi = 0; LISTCallEventi < fCallListenerLst.length; LISTCallEventi++) {
      if (fCallListenerLst[LISTCallEventi] != null) {
        fCallListenerLst[LISTCallEventi].DoOnCallEvent(this, iAmSipCall, iAmSipSession, lAmSipEvent);
      }
    }
    doUpdateSystemFromCalls();
  }

  /**
   * When a registration is held and the login or password changes, the connection is first
   * stopped, unless in sign-out-only mode. New values are stored only when no registration is
   * held; otherwise the call changes nothing but the codec flag. For example, proxy "gw" with an
   * empty server makes "gw" the server and leaves fProxy "sip:gw".
   */
  public final void setCnxSettings(String iLogin, String iLoginSuffix, String iPassword, String iServer, String iCommunity, String iProxyAdd,
      int iProxyPort, int iSecureMode, boolean iAdvancedCodecs, int iExpireIn, String iAppId, String iDeviceId, String iPnToken, boolean iUnregisterAtOnlySignOut) {
    if (iLogin == null) {
      iLogin = "";
    }

    if (iPassword == null) {
      iPassword = "";
    }
    fSupportAdvancedCodecs = iAdvancedCodecs || (iSecureMode & 0xF0) != 0; // any St4K mode bit forces advanced codecs

    if (fRegisterID > 0 && (!iLogin.equals(this.getLogin()) || !iPassword.equals(this.getPassword())) && !isUnregisterAtSignOutOnly()) {
      Log.d("SIP", "setCnxSettings -> stopCnx");
      stopCnx(false, false);
    }
    if (fRegisterID <= 0) {
      String lPorxyAddress = iProxyAdd;

      // Without a server, the proxy address is used as the server
      if (lPorxyAddress != null && lPorxyAddress.length() != 0 && !lPorxyAddress.equals("null")) {
        if (iServer == null || iServer.length() == 0 || iServer.equals("null")) {
          iServer = lPorxyAddress;
          lPorxyAddress = "";
        }
      }
      // A login of the literal text "null" gives an empty identity, so getHasCnxParam then reports
      // no parameters.
      fUserIdentity = (iLogin.equals("null")) ? "" : iLogin;
      fUserLogin = iLogin;
      fUserLoginSuffix = (iLoginSuffix != null) ? iLoginSuffix : "";
      fPassword = iPassword;
      fServerAddress = (iServer != null) ? iServer : "";
      fCommunity = (iCommunity != null) ? iCommunity : "";
      fProxy = (lPorxyAddress != null) ? lPorxyAddress : "";
      fProxyPort = iProxyPort;
      fSecureMode = iSecureMode;
      fAppId = iAppId;
      fDeviceId = iDeviceId;
      fPnToken = iPnToken;
      // The sign-out-only flag is set before setExpireInterval, whose handling depends on it.
      fUnregisterAtSignOutOnly = iUnregisterAtOnlySignOut;

      setExpireInterval(iExpireIn);

      // An empty proxy falls back to the server, and a proxy without ':' gets the "sip:" prefix.
      // For example, proxy "gw" with port 5060 becomes "sip:gw:5060".
      if (fProxy.isEmpty() || fProxy.equals("null")) {
        fProxy = "sip:" + iServer;
      } else if (fProxy.indexOf(':') == -1) {
        fProxy = "sip:" + fProxy;
      }

      if (iProxyPort != 0) {
        fProxy += ":" + String.valueOf(iProxyPort);
      }
    }
  }

  public final void setAdvanceCodecsEnable(boolean iAdvancedCodecs) {fSupportAdvancedCodecs = iAdvancedCodecs;}

  public boolean getAdvancedCodecsEnabled() {
    return fSupportAdvancedCodecs;
  }

  /**
   * Adding a listener that is already present leaves the array unchanged. Otherwise the listener
   * takes the last empty slot found, or the array grows by one with the old entries copied. Either
   * way, the new or existing listener is then replayed Create for every call, plus each session's
   * current and video events, so it catches up with the present state.
   */
  public final void addDoOnCallEvent(ISoftphoneCallListener iListener) {

    if (fCallListenerLst != null) {
      int LIndex;
      int LInsertdex = -1;
      for (LIndex = 0; LIndex < fCallListenerLst.length; LIndex++) {
        if (fCallListenerLst[LIndex] == iListener) {
          break;
        }
        if (fCallListenerLst[LIndex] == null) {
          LInsertdex = LIndex;
        }
      }
      if (LIndex == fCallListenerLst.length) {
        if (LInsertdex != -1) {
          fCallListenerLst[LInsertdex] = iListener;
        } else {
          ISoftphoneCallListener[] lNewList = new ISoftphoneCallListener[fCallListenerLst.length + 1];
          lNewList[LIndex] = iListener;
          while (LIndex != 0) {
            lNewList[LIndex - 1] = fCallListenerLst[LIndex - 1];
            LIndex--;
          }
          fCallListenerLst = lNewList;
        }
      }
    } else {
      fCallListenerLst = new ISoftphoneCallListener[1];
      fCallListenerLst[0] = iListener;
    }
    for (AmSipCall call : this) {
      if (call != null) {
        iListener.DoOnCallEvent(this, call, null, AmSipCall.sSessionEvent.eSession_Create);
        AmSipCall.AmSipSession[] lSessionTabl = call.getSessions();
        for (int LIindex = 0; LIindex < lSessionTabl.length; LIindex++) {
          AmSipCall.AmSipSession lSession = lSessionTabl[LIindex];
          if (lSession != null) {
            iListener.DoOnCallEvent(this, call, lSession, lSession.getSessionEvent());
            iListener.DoOnCallEvent(this, call, lSessionTabl[LIindex], lSessionTabl[LIindex].getSessionVideoEvent());
          }
        }
      }
    }
  }

  /**
   * Clears only the first slot holding this listener; the array never shrinks.
   */
  public final void removeDoOnCallEvent(ISoftphoneCallListener iListener) {
    int LIindex = 0;
    for (; LIindex < fCallListenerLst.length && fCallListenerLst[LIindex] != iListener; LIindex++) {
    }
    if (LIindex < fCallListenerLst.length) {
      fCallListenerLst[LIindex] = null;
    }
  }

  public final int getID() {
    return fSoftphoneID;
  }

  public final int getRegisterID() {
    return fRegisterID;
  }

  public final String getAppId() {
    return fAppId;
  }

  public final String getDeviceId() {
    return fDeviceId;
  }

  public final String getPnToken() {
    return fPnToken;
  }

  public final sCnxStatus getConnexionStatus() {
    return fConnexionStatus;
  }

  /**
   * Returns null when no call owns iCallID; otherwise the call's lookup decides, creating a
   * session if iCreate asks for it.
   */
  public final AmSipCall.AmSipSession getSession(int iDialogId, int iProtoIndex, int iCallID, boolean iCreate, String iMimeType) {
    AmSipCall lAmSipCall = getCallByCID(iCallID);
    if (lAmSipCall != null) {
      return lAmSipCall.getSessionByDID(iDialogId, iProtoIndex, iCallID, iCreate, iMimeType);
    }
    return null;
  }

  /**
   * Both the server and the identity must be non-empty before startCnx will register.
   */
  public final boolean getHasCnxParam() {
    return (fServerAddress != null && fServerAddress.length() > 0) && (fUserIdentity != null && fUserIdentity.length() > 0);
  }

  public final boolean isUnregisterAtSignOutOnly() {
    return fUnregisterAtSignOutOnly;
  }

  /**
   * Resets only the stored parameters and the register id; the status, the error and the calls are
   * untouched.
   */
  public final void clearCnxParams() {
    fRegisterID = -1;
    fCommunity = "";
    fServerAddress = "";
    fProxy = "";
    fProxyPort = 0;
    fUserLogin = "";
    fUserLoginSuffix = "";
    fPassword = "";
    fUserIdentity = "";
    fAppId = "";
    fDeviceId = "";
    fPnToken = "";
    fExpireInterval = 0;
    fUnregisterAtSignOutOnly = false;
  }

  /**
   * With a community, identity, community and server are joined into one URI; for example "100",
   * "c" and "s" give "<sip:100c@s>". Without one, the login suffix is appended instead.
   */
  public final String getIdentity() {
    if (fCommunity.length() > 0) {
      return "<sip:" + fUserIdentity + fCommunity + "@" + fServerAddress + ">";
    } else {
      return "<sip:" + fUserIdentity + fUserLoginSuffix + ">";
    }
  }

  public final String getUserIdendity() {
    return fUserIdentity;
  }

  public final String getLogin() {
    return fUserLogin;
  }

  public final String getLoginSuffix() {
    return fUserLoginSuffix;
  }

  public final String getPassword() {
    return fPassword;
  }

  public final String getServer() {
    return fServerAddress;
  }

  /**
   * Returns the community with a leading dot, or an empty string when none is set.
   */
  public final String getCommunity() {
    if (fCommunity != null && fCommunity.length() > 0) {
      return "." + fCommunity;
    }
    return "";
  }

  public final String getProxyFullAdd() {
    return fProxy;
  }

  public final int getProxyPort() {
    return fProxyPort;
  }

  /**
   * In sign-out-only mode the value is stored as given, even 0. Otherwise a non-positive value
   * keeps the previous interval, and 0 becomes 120. For example, previous 0 with input -1 gives
   * 120, and previous 300 with input 0 keeps 300.
   */
  public final void setExpireInterval(int iExpireIn) {
    if (isUnregisterAtSignOutOnly()) {
      fExpireInterval = iExpireIn;
      return;
    }

    fExpireInterval = (iExpireIn <= 0) ? fExpireInterval : iExpireIn;
    if (fExpireInterval == 0) {
      // fall back to a default interval of 120 s
      fExpireInterval = 120;
    }
  }

  public final int getExpireInterval() {
    return fExpireInterval;
  }

  /**
   * Does nothing unless a registration id is held and its lifetime has not run out.
   */
  public final void refreshRegister() {
    if (!isRegistered()) {
      return;
    }
    Log.d(tag, "refreshRegister()");
    SoftphoneEngine.fAmSipTask.amregisterrefresh(fRegisterID, getExpireInterval());
  }

  public final boolean getMuteModeIsSIPMode() {
    return fMuteBySIP;
  }

  /**
   * Mute is inverted under the old mode, then the mode is switched and the original mute state is
   * applied again, so every call goes through both settings.
   */
  public final void setMuteModeAsSIPMode(boolean isSIPMode) {
    if (fMuteBySIP != isSIPMode) {
      boolean mute = fMuted;
      // Invert mode
      setMute(!mute);
      // Change mode
      fMuteBySIP = isSIPMode;
      // reapply mute mode
      setMute(mute);
    }
  }

  /**
   * Requires a held id and a lifetime that has not yet run out since the last success.
   */
  public final boolean isRegistered() {
    return (fRegisterID > 0) && (RegisterExpireInS() > 0);
  }


  /**
   * Seconds left of the registration lifetime, never negative. For example, with an interval of
   * 120 s, a success 50 s ago gives 70, and one 130 s ago gives 0.
   */
  public final int RegisterExpireInS() {
    int lDiff = getExpireInterval() - (int)((SystemClock.elapsedRealtime() - fLastRegisterSucessReceived) / 1000l);
    return (lDiff < 0) ? 0 : lDiff;
  }

  /**
   * Only sign-out-only mode adds "user=phone" and, when requested, a Privacy header or a
   * URL-encoded P-Preferred-Identity header. For example, "200" at server "s" with iHide gives
   * "<sip:200@s;user=phone?Privacy=id>". Java always supports UTF-8, so the catch branch is not
   * reached.
   */
  public final String BuildDestAdd(String iDest, boolean iHide, String iRechargeID) {
    if (isUnregisterAtSignOutOnly()) {
      if (iHide) {
        return "<sip:" + iDest + "@" + fServerAddress + ";user=phone?Privacy=id>";
      } else {
        if (iRechargeID != null && !iRechargeID.isEmpty()) {
          String identity;
          try {
            identity = "<sip:" + iRechargeID + "@" + fServerAddress + ">";
            return "<sip:" + iDest + "@" + fServerAddress + ";user=phone?P-Preferred-Identity=" + URLEncoder.encode(identity, "UTF-8") + ">";
          } catch (UnsupportedEncodingException e) {
            identity = "<sip:" + iRechargeID + "@" + fServerAddress + ">";
            return "<sip:" + iDest + "@" + fServerAddress + ";user=phone?P-Preferred-Identity=" + identity + ">";
          }
        }
        return "<sip:" + iDest + "@" + fServerAddress + ";user=phone>";
      }
    }
    return "<sip:" + iDest + "@" + fServerAddress + ">";
  }

  protected final AmSipCall newAmSipCall(int iDialogId, int iProtoIndex, int iCallID, boolean isNew, boolean isCalling, String iDest, String ICallInfo, boolean isVideo) {
    AmSipCall rAmSipCall = new AmSipCall(this, iDialogId, iProtoIndex, iCallID, isNew, isCalling, iDest, ICallInfo, isVideo);
    return rAmSipCall;
  }

  /**
   * Removing the last call may send the terminal to Stop through doOnNoCall.
   */
  protected final void removeAmSipCall(AmSipCall iAmSipCall) {
    remove(iAmSipCall);
    if (size() == 0) {
      doOnNoCall();
    }
  }

  /**
   * Scans from the end of the list, so the last call with this id is returned; null when none
   * matches.
   */
  protected final AmSipCall findCallByCallID(int iCallID) {
    int lIndex = size();
    while (--lIndex != -1) {
      final AmSipCall lAmSipCall = get(lIndex);
      if (lAmSipCall.getCallId() == iCallID) {
        break;
      }
    }
    return (lIndex != -1) ? get(lIndex) : null;
  }

  /**
   * Returns the first session found scanning calls from the end, or null.
   */
  protected final AmSipCall.AmSipSession findSessionByDID(int iDID) {
    AmSipCall.AmSipSession rSession = null;
    int lIndex = size();
    while (--lIndex != -1) {
      rSession = get(lIndex).getSessionByDID(iDID);
      if (rSession != null) {
        break;
      }
    }
    return rSession;
  }

  /**
   * Only sessions reported valid are refreshed.
   */
  protected final void refreshSessions() {
    for (AmSipCall call : this) {
      for (AmSipCall.AmSipSession session : call.getSessionsRAW()) {
        if (session.isValid()) {
          session.refresh();
        }
      }
    }
  }

  protected final AmSipCall.AmSipSession findSessionByCID(int iCID) {
    AmSipCall.AmSipSession rSession = null;
    int lIndex = size();
    while (--lIndex != -1) {
      rSession = get(lIndex).getSessionByCID(iCID);
      if (rSession != null) {
        break;
      }
    }
    return rSession;
  }

  /**
   * Scans calls from the end; a call matches when its session lookup with dialog -1, protocol
   * index -1 and no creation finds iCID.
   */
  protected final AmSipCall getCallByCID(int iCID) {
    int lIndex = size();
    while (--lIndex != -1 && get(lIndex).getSessionByDID(-1, -1, iCID, false, "") == null) {
    }
    return (lIndex != -1) ? get(lIndex) : null;
  }

  /**
   * Returns 0 when no call is active, which callers read as no call.
   */
  public final int getCurrentActiveCallId() {
    AmSipCall lActiveCall = getActiveCall();
    if (lActiveCall != null) {
      return lActiveCall.getCallId();
    } else {
      return 0;
    }
  }

  public final int getInRingingCallId() {
    AmSipCall lRingingCall = getInRingingCall();
    if (lRingingCall != null) {
      return lRingingCall.getCallId();
    } else {
      return 0;
    }
  }

  public final AmsipTask getAmSipTask() {
    return SoftphoneEngine.fAmSipTask;
  }

  /**
   * Returns the last call that is neither on hold nor waiting for an answer, or null.
   */
  protected final AmSipCall getActiveCall() {
    int lIndex = size();
    while (--lIndex != -1) {
      if (get(lIndex).getHold()) {
        continue;
      }
      if (!get(lIndex).getWaitAnswer()) {
        break;
      }
    }
    return (lIndex != -1) ? get(lIndex) : null;
  }

  /**
   * Returns the last held call, or null.
   */
  protected final AmSipCall getHeldCall() {
    int LIndex = size();
    while (--LIndex != -1) {
      if (get(LIndex).getHold()) {
        break;
      }
    }
    return (LIndex != -1) ? get(LIndex) : null;
  }

  /**
   * Returns the last call still waiting for an answer, or null.
   */
  protected final AmSipCall getInRingingCall() {
    int LIndex = size();
    while (--LIndex != -1) {
      if (get(LIndex).getWaitAnswer()) {
        break;
      }
    }
    return (LIndex != -1) ? get(LIndex) : null;
  }

  /**
   * Counts valid sessions across all calls, not calls, so one call with two sessions adds 2.
   */
  public final int getNbValidCall() {
    int rValUsed = 0;
    for (AmSipCall call : this) {
      for (AmSipCall.AmSipSession lAmSipSession : call.getSessionsRAW()) {
        if (lAmSipSession.isValid()) {
          ++rValUsed;
        }
      }
    }
    return rValUsed;
  }

  /**
   * Counts valid sessions whose event is Active, Held or Mute.
   */
  public final int getNbActiveCalls() {
    int rValUsed = 0;
    for (AmSipCall call : this) {
      for (AmSipCall.AmSipSession lAmSipSession : call.getSessionsRAW()) {
        if (lAmSipSession != null && lAmSipSession.isValid() && (lAmSipSession.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Active ||
            lAmSipSession.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Held || lAmSipSession.getSessionEvent() == AmSipCall.sSessionEvent.eSession_Mute)) {
          ++rValUsed;
        }
      }
    }
    return rValUsed;
  }

  /**
   * True as soon as any session of any call has an event other than Destroy, including ringing
   * ones.
   */
  public final boolean hasActiveCall() {
    boolean rHasActiveCall = false;
    for (AmSipCall call : this) {
      for (AmSipCall.AmSipSession lAmSipSession : call.getSessionsRAW()) {
        rHasActiveCall |= lAmSipSession.getSessionEvent() != AmSipCall.sSessionEvent.eSession_Destroy;
      }
    }
    return rHasActiveCall;
  }

  /**
   * Like hasActiveCall, but also ignores sessions that are still Ringing or only Created.
   */
  public final boolean hasCallInCom() {
    boolean rValUsed = false;
    for (AmSipCall call : this) {
      for (AmSipCall.AmSipSession lAmSipSession : call.getSessionsRAW()) {
        rValUsed |=
            lAmSipSession.getSessionEvent() != AmSipCall.sSessionEvent.eSession_Destroy && lAmSipSession.getSessionEvent() != AmSipCall.sSessionEvent.eSession_Ringing
                && lAmSipSession.getSessionEvent() != AmSipCall.sSessionEvent.eSession_Create;
      }
    }
    return rValUsed;
  }

  public final boolean canReceiveCall() {
    return fCanReceiveCall;
  }

  /**
   * True with a registration held, or with parameters present while not set up to receive calls,
   * which allows calls without registering first.
   */
  public final boolean canMakeAction() {
    return fRegisterID > 0 || (!fCanReceiveCall && getHasCnxParam());
  }

  public final boolean startCnx(boolean isUserAction) {
    return startCnxReal(isUserAction);
  }

  /**
   * Disposing frees every call; otherwise each call is only dropped. The stack is asked to
   * unregister only when an id is held, the task exists and this is a user action or calls are
   * kept. In sign-out-only mode the interval is 0 during the request and 660 afterwards. A nonzero
   * result sets the id to 0 and forces Stop. A zero result leaves the status alone while calls can
   * still be received, nothing is disposed and the terminal is not stopped.
   */
  public final void stopCnx(boolean isUserAction, boolean iDisposeCalls) {
    boolean lMustStop = true;
    fWantStop = false;

    if (isUserAction) {
      fUserWantConnected = false;
    }

    if (iDisposeCalls) {
      while (size() != 0) {
        get(0).Free();
      }
    } else {
      for (AmSipCall call : this) {
        call.drop();
      }
    }
    Log.d("SIP", "fRegisterID -> " + fRegisterID);
    Log.d("SIP", "SoftphoneEngine.fAmSipTask != null -> " + SoftphoneEngine.fAmSipTask);
    if (fRegisterID > 0 && (isUserAction || !iDisposeCalls) && SoftphoneEngine.fAmSipTask != null) {
      Log.d("SIP", "stopCnx -> amregisterstop");
      lMustStop = false;

      if (isUnregisterAtSignOutOnly()) {
        fExpireInterval = 0;
      }

      if (SoftphoneEngine.fAmSipTask.amregisterstop(fRegisterID) != 0) {
        fRegisterID = 0;
        lMustStop = true;
      }
      if (isUnregisterAtSignOutOnly()) {
        fExpireInterval = 660;
      }
    }
    if (lMustStop || !fCanReceiveCall || iDisposeCalls || fIsStop) {
      setConnexionStatus(sCnxStatus.eStatus_Stop);
    }
  }

  public final boolean getConnected() {
    return getConnexionStatus() == sCnxStatus.eStatus_Run;
  }

  public final sNoaNetError getConnexionError() {
    return fConnexionError;
  }

  public final boolean isSecureSIPTLS() {
    return ((getSecureMode() & eSecureMode_SIPTLS) != 0);
  }

  public final boolean isSecureSRTP() {
    return ((getSecureMode() & eSecureMode_SRTP) != 0);
  }

  public final boolean isSecureTLSSRTP() {
    return ((getSecureMode() & (eSecureMode_SIPTLS | eSecureMode_SRTP)) == (eSecureMode_SIPTLS | eSecureMode_SRTP));
  }

  /**
   * With the TLS bit set and proxy port 5060, only the RTP nibble is returned. For example, mode
   * 0x101 on port 5060 gives 0x1, while on port 5061 it stays 0x101.
   */
  public final int getSecureMode() {
    return (fSecureMode & eSecureMode_SIPTLS) != 0 && fProxyPort == 5060 ? (fSecureMode & eSecureMode_RTPModeMask) : fSecureMode;
  }

  /**
   * The full form is "code text", or just the code, and is empty whenever the code is 0, even if a
   * text exists. The short form is the text alone.
   */
  public final String getLastErrorStr(boolean iFull) {
    if (iFull) {
      if (fErrorCode != 0) {
        String rFullStr = String.valueOf(fErrorCode);
        if (fErrorStr == null || fErrorStr.length() == 0) {
          return rFullStr;
        } else {
          return rFullStr + " " + fErrorStr;
        }
      }
      return "";
    }
    return (fErrorStr != null) ? fErrorStr : "";
  }

  public final int getLastErrorCode() {
    return fErrorCode;
  }

  public final String getSwyxPnsVersion() {
    return swyxPnsVersion;
  }

  /**
   * A stopped terminal never reports waiting for network; otherwise the engine's state is
   * returned.
   */
  public final boolean getInWaitingNetwork() {
    return (fConnexionStatus == sCnxStatus.eStatus_Stop) ? false : fSoftphoneEngine.getInWaitingNetwork();
  }

  /**
   * Returns the new call id, or 0 when nothing was placed. An expired registration that could
   * receive calls is restarted instead, returning 0. A destination without ':' is turned into a
   * URI. Without a registration id the call is placed unregistered: the status goes to Start and
   * back to Stop if no call id comes out.
   */
  public final int placeCall(String iDest, boolean isVideoCall, boolean iIsHidden, String iRechargeID) {
    AmSipCall AmSipCall;
    if (canMakeAction()) {
      if (!isRegistered() && fCanReceiveCall) {
        stopCnx(false, true);
        startCnx(false);
        return 0;
      }
      String LCallTo = (iDest != null && iDest.indexOf(':') == -1) ? BuildDestAdd(iDest, iIsHidden, iRechargeID) : iDest;

      Log.d("placeCall", "isHidden " + iIsHidden);
      Log.d("placeCall", LCallTo);
      if (fRegisterID <= 0) {
        setConnexionStatus(sCnxStatus.eStatus_Start);
        int rCall = 0;
        if (fSoftphoneEngine == null || !fSoftphoneEngine.canThisSecureMode(getSecureMode())) {
          setConnexionError(sNoaNetError.eError_Internal, 0, "Secure NetWork cannot mix with no Secure");
        } else {
          if (isVideoCall) {
            AmSipCall = newAmSipCall(SoftphoneEngine.fAmSipTask.amsessionstartwithvideo(getIdentity(), LCallTo,
                "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>"), 0, 0, true, true, iDest, "", true);
          } else {
            AmSipCall = newAmSipCall(SoftphoneEngine.fAmSipTask.amsessionstart(getIdentity(), LCallTo, "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>"), 0, 0, true, true, iDest, "", false);
          }
          if (AmSipCall != null && AmSipCall.getSessions() != null) {
            rCall = AmSipCall.getCallId();
          }
        }
        if (rCall == 0) {
          setConnexionStatus(sCnxStatus.eStatus_Stop);
        }
        return rCall;
      }

      if (isVideoCall) {
        AmSipCall = newAmSipCall(SoftphoneEngine.fAmSipTask.amsessionstartwithvideo(getIdentity(), LCallTo,
            "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>"), 0, 0, true, true, iDest, "", true);
      } else {
        AmSipCall = newAmSipCall(SoftphoneEngine.fAmSipTask.amsessionstart(getIdentity(), LCallTo, "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>"), 0, 0, true, true, iDest, "",
            false);
      }
      if (AmSipCall != null && AmSipCall.getSessions() != null) {
        return AmSipCall.getCallId();
      }
    }
    return 0;
  }

  /**
   * A merge target of -1 means the active call. When there is none the target becomes 0, and
   * nothing is placed. The new call is created as not calling and marked to merge into the target.
   */
  public final boolean addCall(String iDest, int iMergeWithCallId) {
    AmSipCall AmSipCall;
    if (canMakeAction()) {

      if (iMergeWithCallId == -1) {
        AmSipCall lActiveCall = getActiveCall();
        if (lActiveCall != null) {
          iMergeWithCallId = lActiveCall.getCallId();
        } else {
          iMergeWithCallId = 0;
        }
      }
      if (iMergeWithCallId != 0) {
        AmSipCall = newAmSipCall(
            SoftphoneEngine.fAmSipTask.amsessionstart(getIdentity(), BuildDestAdd(iDest, false, null), "sip:" + getServer(), "<" + getProxyFullAdd() + ";lr>"),
            0, 0, true, false, iDest, "", false);
        AmSipCall.NeedMergeWith(iMergeWithCallId);
        return true;
      }
    }
    return false;
  }

  /**
   * An id of -1 answers every call that is waiting for an answer.
   */
  public final void answer(int iAmSipCallID, boolean iWithVideo) {
    if (iAmSipCallID != -1) {
      AmSipCall lLocAmSipCall = findCallByCallID(iAmSipCallID);
      if (lLocAmSipCall != null) {
        lLocAmSipCall.answer(iWithVideo);
      }
    } else {
      for (AmSipCall call : this) {
        if (call.getWaitAnswer()) {
          call.answer(iWithVideo);
        }
      }
    }
  }

  /**
   * An id of -1 drops every call.
   */
  public final void dropCall(int iAmSipCallID) {
    if (iAmSipCallID != -1) {
      AmSipCall lAmSipCall = findCallByCallID(iAmSipCallID);
      if (lAmSipCall != null) {
        lAmSipCall.drop();
      }
    } else {
      for (AmSipCall call : this) {
        call.drop();
      }
    }
  }

  /**
   * An id of -1 mutes or unmutes every call.
   */
  public final void muteCall(int iAmSipCallID, boolean iWillMute) {
    if (iAmSipCallID == -1) {
      for (AmSipCall call : this) {
        call.mute(iWillMute);
      }
    } else {
      AmSipCall lLocAmSipCall = findCallByCallID(iAmSipCallID);
      if (lLocAmSipCall != null) {
        lLocAmSipCall.mute(iWillMute);
      }
    }
  }

  public final void sendNoAnswer(int iAmSipCallID) {
    AmSipCall lLocAmSipCall = findCallByCallID(iAmSipCallID);
    if (lLocAmSipCall != null) {
      lLocAmSipCall.sendNoAnswer();
    }
  }

  /**
   * An id of -1 holds or resumes every call.
   */
  public final void holdCall(int iAmSipCallID, boolean iWillHold) {
    if (iAmSipCallID == -1) {
      for (int lIndex = 0; lIndex < size(); lIndex++) {
        get(lIndex).hold(iWillHold);
      }
    } else {
      AmSipCall lLocAmSipCall = findCallByCallID(iAmSipCallID);
      if (lLocAmSipCall != null) {
        lLocAmSipCall.hold(iWillHold);
      }
    }
  }

  public final void startVideo(int iAmSipCallID) {
    AmSipCall lLocAmSipCall = findCallByCallID(iAmSipCallID);
    if (lLocAmSipCall != null) {
      lLocAmSipCall.startVideo();
    }
  }

  /**
   * An id of -1 stops video on every call.
   */
  public final void stopVideo(int iAmSipCallID) {
    if (iAmSipCallID == -1) {
      for (int lIndex = 0; lIndex < size(); lIndex++) {
        get(lIndex).stopVideo();
      }
    } else {
      AmSipCall lLocAmSipCall = findCallByCallID(iAmSipCallID);
      if (lLocAmSipCall != null) {
        lLocAmSipCall.stopVideo();
      }
    }
  }

  /**
   * Records the state and applies it to every current call.
   */
  public final void setMute(boolean iMute) {
    fMuted = iMute;
    for (int lIndex = 0; lIndex < size(); lIndex++) {
      get(lIndex).mute(fMuted);
    }
  }

  public final boolean getMute() {
    return fMuted;
  }

  public final void setServerUserAgent(String iUserAgent) {
    serverUserAgent = iUserAgent;
  }

  public final String getServerUserAgent() {
    return serverUserAgent;
  }

  public final void setSwyxPnsVersion(String iSwyxPnsVersion) {
    swyxPnsVersion = iSwyxPnsVersion;
  }

  public final long getLastNetworkChangeTimestamp() {
    return fLastNetworkChangeTimestamp;
  }

  public final void sendDTMF(int aAmSipCallID, String idtmfs, boolean sendTheDTMFsOnly) {
    final AmSipCall lLocAmSipCall = findCallByCallID(aAmSipCallID);
    if (lLocAmSipCall != null) {
      lLocAmSipCall.sendDTMFs(idtmfs, sendTheDTMFsOnly);
    }
  }

  /**
   * A second id of 0 or less means the active call. The first call is merged into the second and
   * then freed.
   */
  public final void mergeCall(int aAmSipCallID, int aSecondAmSipCallID) {
    final AmSipCall lLocAmSipCall = findCallByCallID(aAmSipCallID);
    if (lLocAmSipCall != null) {
      final AmSipCall lSecondAmSipCall;
      if (aSecondAmSipCallID <= 0) {
        lSecondAmSipCall = getActiveCall();
      } else {
        lSecondAmSipCall = findCallByCallID(aSecondAmSipCallID);
      }
      if (lSecondAmSipCall != null) {
        lLocAmSipCall.mergeWithCall(lSecondAmSipCall.getCallId());
        lLocAmSipCall.Free();
      }
    }
  }

  /**
   * An empty destination is ignored; otherwise the first session's dialog is referred to the
   * destination URI.
   */
  public final void redirectCall(int aAmSipCallID, String iDest) {
    if (iDest == null || iDest.length() == 0) {
      return;
    }
    AmSipCall lLocAmSipCall = findCallByCallID(aAmSipCallID);
    if (lLocAmSipCall != null) {
      SoftphoneEngine.fAmSipTask.amsessionrefer(lLocAmSipCall.getSessions()[0].getDID(), BuildDestAdd(iDest, false, null), getIdentity());
    }
  }

  /**
   * The destination lookup is passed on even when it finds no call.
   */
  public final void transfertCall(int aAmSipCallID, int aDestinationAmSipCallID) {
    AmSipCall lLocAmSipCall = findCallByCallID(aAmSipCallID);
    if (lLocAmSipCall != null) {
      lLocAmSipCall.transfertCallTo(findCallByCallID(aDestinationAmSipCallID));
    }
  }

  private void doUpdateSystemFromCalls() {}

}
