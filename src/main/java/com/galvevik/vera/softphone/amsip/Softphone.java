/*
 * Wraps one shared SIP engine behind a singleton and turns its callbacks into SoftphoneEvent
 * objects for app listeners. init builds the static engine once. It also creates a standard
 * terminal and, optionally, an E2EE terminal from the settings, and most other methods then
 * forward to the engine after a null check. Engine callbacks arrive through DoOnCallEvent and
 * DoOnHardwareEvent. onCallEventConvertAndSend and onSytemEventConvertAndSend convert them, and
 * they are broadcast to the listener slots in fsoftphoneEventLst. A new listener first gets a
 * replay of terminal, call and system state through refreshStatus. REFER handling keeps state
 * across several events in fInRefer, fReferURI, fReferTermID and fReferCall.
 */
package com.galvevik.vera.softphone.amsip;

import android.app.Activity;
import android.content.Context;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.GLSVVideoDisplay;
import com.beldanix.amsip.VideoCamera2Preview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

//couplage fort avec amSipTerminal !
public class Softphone
										extends Object
										implements 	SoftphoneTerminal.ISoftphoneCallListener, SoftphoneEngine.ISoftphoneSystemListener
{

	/**
	 * Snapshot of one terminal, call or system state handed to listeners. A fresh instance has
	 * typeEvent 0, which onCallEventConvertAndSend treats as "nothing to report" and answers with
	 * null instead of notifying anyone.
	 */
	public class SoftphoneEvent
	{
		/**
		 * One of the SoftphoneConstants event codes, chosen by the switch in
		 * onCallEventConvertAndSend or onSytemEventConvertAndSend.
		 */
		public int typeEvent;
		/**
		 * Engine call ID, or 0 for terminal-level and system events that concern no call.
		 */
		public int callID;
		
		/**
		 * SoftphoneConstants action codes the UI may offer for this state, appended by
		 * addAudioActionEvent and by the tail of onCallEventConvertAndSend. The constructor makes
		 * it an empty list, so it is never null and may be appended to directly.
		 */
		public List<Integer> actionsAvailable;
		public int sipCode;
		public String sipReason;
	
		public String remoteNumber;
		public String remoteDisplay;
		
		/**
		 * Call line ID of the session, or "" when the event has no session.
		 */
		public String istraLinkCallID;
		
		public boolean isIncomingCall;
		public boolean isSIPTLSandSRTP;
		/**
		 * True when the event's terminal is the E2EE terminal; isE2EERequested is also true when a
		 * call's public ID differs from its internal ID.
		 */
		public boolean isInE2EEMode;
		public boolean isE2EERequested;
		
		/**
		 * Terminal connection error already mapped to a SoftphoneConstants code by
		 * terminalConnexionErrorToErrorCode.
		 */
		public int softphoneConnectionError;
		/**
		 * Last known RTP directions copied from the session, or CALL_RTP_DIRECTION_NONE when there
		 * is none; the constructor starts all four at 0.
		 */
		public int RTP_Direction_Audio_Local_lastKnow;
		public int RTP_Direction_Video_Local_lastKnow;
		public int RTP_Direction_Audio_Remote_lastKnow;
		public int RTP_Direction_Video_Remote_lastKnow;
		
		public boolean isVideo;
		/**
		 * Same test used for ADDVIDEO: engine video enabled, and either no session, the session
		 * already in video, or the low bit of the remote audio direction set.
		 */
		public boolean canStartVideo;
		
		public SoftphoneEvent()
		{
			actionsAvailable = new ArrayList<Integer>(0);	
			
			// Integer.MIN_VALUE marks "no SIP code". onCallEventConvertAndSend also rewrites a
			// code of 0 to this value, so listeners only need to test for one sentinel.
			sipCode = Integer.MIN_VALUE;
			sipReason = "";
			remoteNumber = "";
			remoteDisplay ="";
			
			istraLinkCallID = "";
			
			RTP_Direction_Audio_Local_lastKnow = 0;
			RTP_Direction_Video_Local_lastKnow = 0;
			
			RTP_Direction_Audio_Remote_lastKnow = 0;	
			RTP_Direction_Video_Remote_lastKnow = 0;
		}
	
		/**
		 * Logging text with the identity, SIP and security fields; RTP directions, video flags and
		 * the connection error are not included.
		 */
		public String toString()
		{
			 return  new StringBuilder(super.toString() )
				.append("typeEvent [: " + typeEvent)
				.append("] callID [" + callID)
				.append("] sipCode [" + sipCode)
				.append("] sipReason [" + sipReason)
				.append("] renoteNumber [" + remoteNumber)
				.append("] remoteDisplay [" + remoteDisplay)
				.append("] isIncomingCall ? [" + isIncomingCall)
				.append("] isSIPTLSandSRTP ?  [" + isSIPTLSandSRTP)
				.append("] isE2EEMode ?  [" + isInE2EEMode)
				.append("] isE2EERequested ?  [" + isE2EERequested)
				.append("] actionsAvailable  [" + actionsAvailable)
				.append("] istraLinkCallID ?  [" + istraLinkCallID)
				.append("]")
				.toString();
		 }
	}
	/**
	 * Connection parameters read by init. A proxy address written as "host:port" is split by init,
	 * which writes the bare host back into this object. Get instances from createSettings so the
	 * Bluetooth and video defaults are set.
	 */
	public class SoftphoneSettings
	{
		/**
		 * init maps each of these five values to the matching SoftphoneEngine constant; any other
		 * integer is passed to the engine unchanged.
		 */
		public static final int SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED = 0; 
		public static final int SIPTLS_MIN_VERSION_ACCEPT_ALL = 1;
		public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_1 = 2; 
		public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_2 = 3;
		public static final int SIPTLS_MIN_VERSION_ACCEPT_V1_3 = 4;
		
		
		public String community;
		public int debuglevel;
		public boolean video;
		/**
		 * When true, the engine is told to restart video after a call comes back from hold.
		 */
		public boolean videoAutoRestartAfterHold;
		
		public boolean manageBluetooth;
		public boolean manageBluetoothBluetootAudiohRoute;
		public boolean manageBluetoothButtonCLick;
		
		public String listCodecs;
		public String loginSuffix;
		
		/**
		 * Holds one of the SIPTLS_MIN_VERSION_* values; the default 0 from createSettings means
		 * the recommended minimum.
		 */
		public int SIPTLS_MinVersionMode;
		
		public String registrarServer;
		/**
		 * Either "host" or "host:port". init parses the text after the first ':' with
		 * Integer.parseInt, so "host:5061" gives host "host" and port 5061, while a non-numeric
		 * port throws NumberFormatException. Without ':' the port stays 0.
		 */
		public String proxyAddress;
		public String login;
		public String password;
		/**
		 * SIPTLS and SRTP are OR-ed into one secure-mode bit set for the standard terminal.
		 */
		public boolean SIPTLS;
		public boolean SRTP;
		
		/**
		 * The E2EE terminal is created only when login_E2EE is non-null and non-empty. In that
		 * case SIPTLS_E2EE selects eSecureMode_St4K rather than separate flags.
		 */
		public String proxyAddress_E2EE;
		public String login_E2EE;
		public String password_E2EE;
		public boolean SIPTLS_E2EE;
		public boolean SRTP_E2EEE;
		
		// Filter and Codec H264 and video size will be saved/read from UserSettings...
		
		public String agentName = null;
		// Params for Swyx PNS
		public String appId = null;
		/**
		 * appId, deviceId and pnToken are passed unchanged to createTerminal for both terminals.
		 */
		public String deviceId = null;
		public String pnToken = null;
		
		/**
		 * With unregisterOnlyAtSignOut this value is used as is, even 0. Otherwise it applies only
		 * when positive, and SoftphoneEngine.sRegisterExpire is used instead.
		 */
		public int expireInterval = 0;
		public boolean unregisterOnlyAtSignOut = false;
		/**
		 * true makes init call the engine's disableAutoStopOnNoINVITE; false leaves the engine
		 * untouched rather than re-enabling anything.
		 */
		public boolean disableAutoStopOnNoINVITE = false;
	}
	
	/**
	 * User-level tone, audio filter and video preferences. They go straight to the engine when it
	 * exists, or are kept in fUserSettgingsBack until init creates it.
	 */
	public class 	SoftphoneUserSettings
	{
		/**
		 * These three values map one to one onto engine filter modes 0, 1 and 2;
		 * _UserSettingsToSoftphone sends any other value as 1.
		 */
		public static final int AUDIO_FILTER_MODE_NONE = 0; 
		public static final int AUDIO_FILTER_MODE_SPEAKER_ONLY = 1; 
		public static final int AUDIO_FILTER_MODE_ALWAYS = 2; 
		
		/**
		 * Size codes are passed to the engine's setVideoSize without translation.
		 */
		public static final int VIDEO_SIZE_320x240 = 0; 
		public static final int VIDEO_SIZE_240x160 = 1; 
		public static final int VIDEO_SIZE_640x480 = 2;
		public static final int VIDEO_SIZE_1280x720 = 3;
		
		
		/**
		 * Boxed tone flags handed directly to the engine setters; getUserSettings fills them from
		 * the engine getters.
		 */
		public String	toneDefaultCountry ;
		public Boolean	toneExtraToneEnable ;
		public Boolean	toneCallWaitingBeepEnable;			
		public Boolean	toneCallOnHoldBeepEnable;				
		public Boolean	toneCallWaitingVibratorEnable;		
		public Boolean	toneCallEndBeepEnable;
		
		public boolean videoEnable;
		public boolean videoCodecH264Hardware ;
		
		public int videoSize;
		/**
		 * Frames per second passed to the engine unchanged, also by videoChangeQuality.
		 */
		public int videoFPS;
		
		public int audioFilterMode;
	}
	
	//----E2EE---------
	
	private static SoftphoneEngine fSoftphoneEngine;
	/**
	 * Listener slots. removeListener leaves null holes, and addListener reuses a hole or replaces
	 * the whole array with one slot more. Because the field can be swapped during a callback, the
	 * broadcast loops re-read it at every step.
	 */
	private AtomicReferenceArray<ISoftphoneEvent> fsoftphoneEventLst = null;
	
	/**
	 * Engine IDs from createTerminal, 0 until created. Every method taking isE2EERequested uses
	 * the flag to pick between these two.
	 */
	private int fTerminalStdID = 0;
	private int fTerminalE2EEID = 0;
	
	/**
	 * Pending REFER target. It is set on eSession_RequestDoREFER and consumed by ExecRefer once
	 * the destination terminal fReferTermID is registered.
	 */
	private String fReferURI = null;
	private int fReferTermID = 0;
	/**
	 * Placeholder call that overrides the original call; ExecRefer attaches it to the replacement
	 * call and then frees it.
	 */
	private AmSipCall fReferCall = null;
	/**
	 * While true, eSession_Initiated and eSession_Create for the replacement call do not produce
	 * DIALING or CREATED events, and Initiated unregisters the other terminal.
	 */
	private boolean fInRefer;
	
	/**
	 * Event for Softphone Audio System 
	 */
	private AtomicReferenceArray<ISoftphoneEvent> fSoftphoneEventLst = null;
	
	//-------------------CAMERA PART...---------------
	private SoftphoneCamera fSoftphoneCamera = null;
	/**
	 * Remote video display; videoSuspend pauses it and videoDestroy drops it.
	 */
	private GLSVVideoDisplay fRemoteSurface = null;
	/**
	 * Last camera facing requested, reported by getVideoUseFrontFacingCamera when no camera object
	 * exists.
	 */
	private boolean fUseFrontFacingCmera;
	
	/**
	 * Frame sender used when videoStart finds no camera preview; frames reach it through
	 * videoAdvSendImageFromReader.
	 */
	private SoftphoneVideoImageSender fSoftphoneVideoImageSender;
	/**
	 * Privacy flag passed with every frame to sendImage and mirrored into the camera object when
	 * one exists.
	 */
	private boolean fVideoPrivacyMode;
	//---------------------------------------
	
	private Softphone()
	{
		// AudioInput.muted is static and is the only state read by getSoftphoneMute, so a new
		// instance starts unmuted.
		AudioInput.muted = false;
	}
	
	/**
	 * Sets debug level -1, video restart after hold and all three Bluetooth flags. Every other
	 * field keeps its Java default (null, 0 or false), so the TLS minimum version is the
	 * recommended mode 0.
	 */
	public SoftphoneSettings createSettings()
	{
		SoftphoneSettings settings = new SoftphoneSettings();
		settings.debuglevel = -1;
		settings.videoAutoRestartAfterHold = true;
		settings.manageBluetoothBluetootAudiohRoute = true;
		settings.manageBluetooth = true;
		settings.manageBluetoothButtonCLick = true;
		return settings;
	}
	
	/**
	 * Builds one callID-0 event for a system change, reading the current state from the engine
	 * rather than from the reason. eNil shares the speaker branch, so the eNil call at the end of
	 * refreshStatus reports speaker state only. Other reasons send nothing.
	 */
	private void onSytemEventConvertAndSend(ISoftphoneEvent event, SoftphoneTerminal.sSystemProperties reason)
	{
		switch (reason)
		{
			case eNil:
			case eSpeakerMode:
				{
					SoftphoneEvent infos = new SoftphoneEvent();
		
					infos.callID = 0;
					if (fSoftphoneEngine.getSpeakerEnabled())
						infos.typeEvent = SoftphoneConstants.SPEAKER_ON;
					else
						infos.typeEvent = SoftphoneConstants.SPEAKER_OFF;
					event.doOnSoftphoneEvent(infos);
					return;
				}
				
			case eBluetoothStream:
				{
					SoftphoneEvent infos = new SoftphoneEvent();
		
					infos.callID = 0;
					
					if (fSoftphoneEngine.getInBluetoothStream())
						infos.typeEvent = SoftphoneConstants.BLUETOOTH_STREAM_ON;
					else
						infos.typeEvent = SoftphoneConstants.BLUETOOTH_STREAM_OFF;
					event.doOnSoftphoneEvent(infos);
				}
				return;
			
			case eBluetoothButtonClick:	
				{
					SoftphoneEvent infos = new SoftphoneEvent();
		
					infos.callID = 0;
					infos.typeEvent = SoftphoneConstants.BLUETOOTH_BUTTON_CLICK;
					
					event.doOnSoftphoneEvent(infos);
				}
				return;
				
				
			case eNetworkEvent:
				{
					SoftphoneEvent infos = new SoftphoneEvent();
		
					infos.callID = 0;
					// The engine still waiting for a network is reported as NETWORK_LOST; any
					// other state as NETWORK_BACK.
					if (fSoftphoneEngine.getInWaitingNetwork())
					{
						infos.typeEvent = SoftphoneConstants.NETWORK_LOST;
					}
					else
					{
						infos.typeEvent = SoftphoneConstants.NETWORK_BACK;
					}	
					event.doOnSoftphoneEvent(infos);
				}
				return;
				
			default:
				return;
		}
	}
	
	/**
	 * Returns null both when the engine is missing and when the ID is unknown to it.
	 */
	private final AmSipCall getAmSipCall(int amsipCallID)
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.getCallByID(amsipCallID);
		}
		return null;
	}

	/**
	 * Translates a terminal's connection error into a SoftphoneConstants code. A null terminal and
	 * eError_No both give ERROR_ERROR_NO, because eError_No breaks out of the switch to the final
	 * return.
	 */
	private int terminalConnexionErrorToErrorCode(SoftphoneTerminal terminalRef)
	{
		if (terminalRef != null)
		{
			switch (terminalRef.getConnexionError())
			{
				case eError_Params:
					return SoftphoneConstants.TYPE_ERROR_PARAMETERS;
				
				case eError_ServerNotFound:
					return SoftphoneConstants.TYPE_ERROR_SERVER_NOT_FOUND;
					
				case eError_Refused:
					return SoftphoneConstants.TYPE_ERRORCONNECTION_REFUSED;
					
				case eError_LoginFail:
					return SoftphoneConstants.TYPE_ERROR_LOGIN_FAILED;
				
				case eError_No:
					break;	
				
				case eError_Internal:
					return SoftphoneConstants.TYPE_ERROR_INTERNAL;
					
				case eError_End:
					return SoftphoneConstants.TYPE_ERROR_END;
				
				case eError_TimeOut:
					return SoftphoneConstants.TYPE_ERROR_PROTOCOL_TIMEOUT;
						
				case eError_BufferFull:
					return SoftphoneConstants.TYPE_NO_MEMORY;
					
				default:
					return SoftphoneConstants.TYPE_UNKNOWN;
			}	
		}
		return SoftphoneConstants.ERROR_ERROR_NO;
	}
	
	/**
	 * Appends the actions allowed in a session state. TRANSFER is offered only when the terminal's
	 * active call count is not 1. For example, a held call on a terminal with two active calls
	 * gets UNHOLD, REDIRECT, TRANSFER and DTMF.
	 */
	private void addAudioActionEvent(SoftphoneEvent event, SoftphoneTerminal terminal, AmSipCall call, AmSipCall.AmSipSession session, AmSipCall.sSessionEvent evt)
	{
		if (event != null)
		{
			switch (evt)
			{
				case eSession_Mute:
					{
						// A muted session takes the actions of the state it had before muting. The
						// recursion stops when there is no session or when the previous state is
						// itself mute.
						if (session == null || session.getSessionEventPrev() == AmSipCall.sSessionEvent.eSession_Mute)
						{
							break;
						}	
						addAudioActionEvent(event, terminal, call, session, session.getSessionEventPrev());
						return;
					}
				
				case eSession_Held:
					{
						event.actionsAvailable.add(SoftphoneConstants.UNHOLD);
						event.actionsAvailable.add(SoftphoneConstants.REDIRECT);
						
						if (terminal.getNbActiveCalls() != 1)
						{
							event.actionsAvailable.add(SoftphoneConstants.TRANSFER);
						}	
							
						event.actionsAvailable.add(SoftphoneConstants.DTMF);
					}
					return;
					
				case eSession_Active:
					{
						event.actionsAvailable.add(SoftphoneConstants.HOLD);
						event.actionsAvailable.add(SoftphoneConstants.REDIRECT);
						
						if (terminal.getNbActiveCalls() != 1)
						{
							event.actionsAvailable.add(SoftphoneConstants.TRANSFER);
						}	
						
						event.actionsAvailable.add(SoftphoneConstants.DTMF);
						
						// Low-bit test on the remote audio direction: a value of 3 passes and a
						// value of 2 does not. With a null session the check short-circuits before
						// dereferencing it.
						if (fSoftphoneEngine.getVideoEnable(false) && (session == null || event.isVideo || (session.getRTPDirectionAudioRemote() & 1) == 1))
						{
							event.actionsAvailable.add(SoftphoneConstants.ADDVIDEO);
						}	
					}
					return;
					
				case eSession_Ringing:
					{
						event.actionsAvailable.add(SoftphoneConstants.ANSWER);
						event.actionsAvailable.add(SoftphoneConstants.REDIRECT);
					}
					return;
					
				default:
					return;
			}
		}
	}
	
	
	/**
	 * Converts one engine call or terminal event into a SoftphoneEvent, runs the side effects some
	 * states require, and notifies event if it is non-null. It returns null, notifying no one,
	 * when the state maps to no typeEvent. refresh passes a null event, so the side effects still
	 * run there.
	 */
	private SoftphoneEvent onCallEventConvertAndSend(ISoftphoneEvent event, SoftphoneTerminal terminal, AmSipCall call, AmSipCall.AmSipSession session, AmSipCall.sSessionEvent evt)
	{
		int callID = 0;
		
		if (call != null)
		{
			callID = call.getCallId();
		}
		// A real call without a session carries no data; a null call or call ID 0 with no session
		// is a terminal-level event such as login or logout.
		if (session == null && callID != 0)// don't send dummy session...
		{
			return null;
		}
		
		SoftphoneEvent infos = new SoftphoneEvent();
		
		infos.callID = callID;
		infos.istraLinkCallID = session != null ? session.getCallLineID() : "";
		
		// Session error data is preferred; terminal-level events fall back to the terminal's last
		// login or logout error.
		infos.sipCode = session != null ? session.getLastErrorCode() : terminal.getLastErrorCode();// ref terminal default Login / Out
		if (infos.sipCode == 0)
		{
			infos.sipCode = Integer.MIN_VALUE;
		}
		
		infos.sipReason = session != null ? session.getLastErrorStr(false) : terminal.getLastErrorStr(false);// ref terminal default Login / Out
		    		
		infos.remoteNumber = session != null ? session.getPeerNumber() : "";
		infos.remoteDisplay = session != null ? session.getPeerName() : "";
		
		infos.isSIPTLSandSRTP = call != null ? call.isSecure() : terminal.isSecureTLSSRTP();
		infos.isInE2EEMode = terminal.getID() == fTerminalE2EEID;
		infos.isIncomingCall = call != null ? call.isInCommingCall() : false;
		
		infos.isVideo = session != null ? session.getInVideo() : false;
		infos.canStartVideo = fSoftphoneEngine.getVideoEnable(false) && (session == null || infos.isVideo || (session.getRTPDirectionAudioRemote() & 1) == 1);
		
		if (call != null)
		{
			// Same rule as callIsE2EEModeRequested: owned by the E2EE terminal, or public and
			// internal call IDs differ.
			infos.isE2EERequested = terminal.getID() == fTerminalE2EEID || call.getCallId() != call.getInternalCallID();
		}
		else
			infos.isE2EERequested = false;
		infos.softphoneConnectionError = terminalConnexionErrorToErrorCode(terminal);
		
		infos.RTP_Direction_Audio_Local_lastKnow = session != null ? session.getRTPDirectionAudioLocal() : SoftphoneConstants.CALL_RTP_DIRECTION_NONE;
		infos.RTP_Direction_Video_Local_lastKnow = session != null ? session.getRTPDirectionVideoLocal() : SoftphoneConstants.CALL_RTP_DIRECTION_NONE;
		
		infos.RTP_Direction_Audio_Remote_lastKnow = session != null ? session.getRTPDirectionAudioRemote() : SoftphoneConstants.CALL_RTP_DIRECTION_NONE;
		infos.RTP_Direction_Video_Remote_lastKnow = session != null ? session.getRTPDirectionVideoRemote() : SoftphoneConstants.CALL_RTP_DIRECTION_NONE;
		
		switch (evt)
		{
			// An error is reported only when the terminal can receive calls or has no register ID
			// yet; otherwise typeEvent stays 0 and nothing is sent.
			case eSession_LoginNot:
				if (terminal.canReceiveCall() || terminal.getRegisterID() == 0)
				{
					infos.typeEvent = SoftphoneConstants.PHONE_STATUS_ERROR;
				}	
				break;
			
			// After a successful login, a REFER waiting for this terminal runs now. The terminal
			// is then told the network is established so that state is reset.
			case eSession_LogIn:
				if (terminal.canReceiveCall())
				{
					infos.typeEvent = SoftphoneConstants.PHONE_STATUS_REGISTERED;
					if (fReferTermID == terminal.getID())
					{
						ExecRefer();
					}
					terminal.sendEvent(null, null, AmSipCall.sSessionEvent.eSession_NetworkEstablished);// RAZ network....
				}	
				break;
			
			case eSession_LogOut:
				if (terminal.canReceiveCall())
				{
					if (terminal.getConnexionError() == SoftphoneTerminal.sNoaNetError.eError_No)
						infos.typeEvent = SoftphoneConstants.PHONE_STATUS_UNREGISTERED;
					else
						infos.typeEvent = SoftphoneConstants.PHONE_STATUS_ERROR;
				}
				break;
		
			// During a REFER, the terminal that starts the new call stops the other terminal's
			// connection if it is registered, so only the REFER target stays registered. With no
			// call the event means the terminal itself was initialised.
			case eSession_Initiated:
				if (call != null)
				{
					if (!fInRefer)
						infos.typeEvent = SoftphoneConstants.CALL_STATE_DIALING;
					if (fInRefer)
					{
						if (terminal.getID() == fTerminalE2EEID)// In case of REFER to E2EE....
						{
							if (fSoftphoneEngine.getTerminalByID(fTerminalStdID) != null)
							{
								if (fSoftphoneEngine.getTerminalByID(fTerminalStdID).isRegistered())
								{
									Log.d("SIP", "eSession_Initiated -> trigger unregister");
									fSoftphoneEngine.getTerminalByID(fTerminalStdID).stopCnx(false, false);
								}
							}
						}
						else if (terminal.getID() == fTerminalStdID)// In case of REFER to the standard line....
						{
							if (fSoftphoneEngine.getTerminalByID(fTerminalE2EEID) != null)
							{
								if (fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).isRegistered())
								{
									Log.d("SIP", "eSession_Initiated -> trigger unregister");
									fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).stopCnx(false, false);
								}
							}
						}
					}	
				}	
				else
					infos.typeEvent = SoftphoneConstants.PHONE_STATUS_INITIALIZED;
				break;
		
			// Only calls whose public and internal IDs match, outside a REFER, are reported as
			// created; a mismatch marks a REFER replacement call.
			case eSession_Create:
				if (!fInRefer)
				{
					if (call != null)
					{
						if (call.getInternalCallID() == call.getCallId())// wait eSession_RequestDoREFER for event eSession_Destroy...
						{
							infos.typeEvent = SoftphoneConstants.CALL_STATE_CREATED;
						}
					}
				}	
				break;
		
			// Destroying a real call ends any REFER state. The global mute is cleared once no
			// active call is left, so the next call does not start muted.
			case eSession_Destroy:
				if (call != null)
				{
					if (call.getCallId() != 0)// no dummy infos send...
					{
						infos.typeEvent = SoftphoneConstants.CALL_STATE_DESTROYED;
						fInRefer = false;
					}
				}
				if (getSoftphoneMute())
				{
					if (!hasActiveCall())
					{
						setSoftphoneMute(false);
					}
				}
				break;
		
			case eSession_Error:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_ERROR;
				break;
		
			case eSession_Alerting:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_ALERTING;
				break;
				
			// The global mute is reapplied to the call on activation. A held call reports
			// MICROPHONE_ACTIF, any other CALL_STATE_TALKING.
			case eSession_Active:
				if (getSoftphoneMute())
				{
					if (call != null)
						call.mute(getSoftphoneMute());
				}	
				addAudioActionEvent(infos, terminal, call, session, evt);
				if (call.getHold())
					infos.typeEvent = SoftphoneConstants.MICROPHONE_ACTIF;
				else
					infos.typeEvent = SoftphoneConstants.CALL_STATE_TALKING;
				
				if (isVideoEnable())
				{
					if (session.getInVideo())
					{
						infos.actionsAvailable.add(SoftphoneConstants.DROPVIDEO);
					}
					else 
					{
						infos.actionsAvailable.add(SoftphoneConstants.ADDVIDEO);
					}
				}
				break;
				
			// Video events take their audio actions from the session's current audio state rather
			// than from the video event itself.
			case eSession_VideoRun:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_VIDEO_RUN;
				if (session != null)
				{
					addAudioActionEvent(infos, terminal, call, session, session.getSessionEvent());
				}	
				
				infos.actionsAvailable.add(SoftphoneConstants.DROPVIDEO);
				break;
				
			case eSession_VideoStart:
				
				infos.typeEvent = SoftphoneConstants.CALL_STATE_VIDEO_INCOMING;
				if (session != null)
				{
					addAudioActionEvent(infos, terminal, call, session, session.getSessionEvent());
				}	
				
				if (isVideoEnable())
					infos.actionsAvailable.add(SoftphoneConstants.ANSWERVIDEO);// (Advanced Mode...)
				break;
				
			case eSession_VideoStop:
				if (session != null)
				{
					addAudioActionEvent(infos, terminal, call, session, session.getSessionEvent());
				}	
				
				infos.typeEvent = SoftphoneConstants.CALL_STATE_VIDEO_STOP;
				break;
				
			case eSession_Mute:
				infos.typeEvent = SoftphoneConstants.MICROPHONE_MUTED;
				addAudioActionEvent(infos, terminal, call, session, evt);
				
				if (isVideoEnable())
				{
					if (session.getInVideo())
					{
						infos.actionsAvailable.add(SoftphoneConstants.DROPVIDEO);
					}
					else 
					{
						infos.actionsAvailable.add(SoftphoneConstants.ADDVIDEO);
					}
				}
				break;
			
			case eSession_Held:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_HELD;
				addAudioActionEvent(infos, terminal, call, session, evt);
				break;
		
			case eSession_Ringing:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_RINGING;
				addAudioActionEvent(infos, terminal, call, session, evt);
				break;
			
			case eSession_NoNetwork:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_NO_NETWORK;
				break;
			
			case eSession_Update:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_RTP_DIRECTIONCHANGE;
				break;
				
			case eSession_RTPDirectionChange:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_RTP_DIRECTIONCHANGE;
				if (session != null)
				{
					addAudioActionEvent(infos, terminal, call, session, session.getSessionEvent());
				}
				break;
				
			case eSession_NetworkQualityChange:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_QUALITYCHANGE;
				break;
			
			case eSession_NetworkEstablished:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_NETWORK_ESTABLISHED;
				break;
				
			case eSession_NetworkReconnecting:
				infos.typeEvent = SoftphoneConstants.CALL_STATE_NETWORK_RECONNECTING;
				break;
			
			// Looks up the destination terminal by the login named in the session and stores the
			// target URI, the terminal ID and a placeholder call. If that terminal is
			// unregistered, its connection is started and ExecRefer waits for its eSession_LogIn;
			// otherwise the REFER runs at once. typeEvent is set to 408 whether or not a terminal
			// was found.
			case eSession_RequestDoREFER:
				{
					SoftphoneTerminal dstTerminal = fSoftphoneEngine.getTerminalByLogin(session.getReferTerminalDst());
					if (dstTerminal != null)
					{
						fInRefer = true;
						fReferURI = session.getReferURI();
						fReferTermID = dstTerminal.getID();
						fReferCall = new AmSipCall(call.getTerminalOwner(), 0, 0, 0, false, false, "", "", false);
						fReferCall.setOverrideCall(call);
						
						if (!dstTerminal.isRegistered())
						{
							dstTerminal.startCnx(true);
						}	
						else
						{
							ExecRefer();
						}
						
						// avoid repetition, the session can't be destroyed here...
						session.clearReferURI();
					}
					infos.typeEvent = 408;
				}	
				break;
			
			default:
				break;
		}
	
		// Common actions for every reported state except PHONE_STATUS_INITIALIZED. Terminal-level
		// events get code 401 unless the terminal is stopped. Call events get UNHOLD when the
		// session is held, except on destroy, and always get DROP.
		if (infos.typeEvent != 0)
		{
			if (infos.typeEvent != SoftphoneConstants.PHONE_STATUS_INITIALIZED)
			{
				if (callID == 0)// dummy...
				{
					if (call == null && fSoftphoneEngine != null)
					{
						if (terminal.getConnexionStatus()!= SoftphoneTerminal.sCnxStatus.eStatus_Stop)
							infos.actionsAvailable.add(401);
					}	
				}
				else
				{
					// This unbraced if governs only the held check, so DROP is still added to
					// destroy events.
					if (evt != AmSipCall.sSessionEvent.eSession_Destroy)
						if (session.getHeld())
						{
							infos.actionsAvailable.add(SoftphoneConstants.UNHOLD);
						}
						
					infos.actionsAvailable.add(SoftphoneConstants.DROP);
				}
			}
			if (event != null)
			{
				event.doOnSoftphoneEvent(infos);
			}
			return infos;
		}
		return null;
	}
	
	/**
	 * Places the replacement call on the E2EE terminal when the REFER target is that terminal,
	 * otherwise on the standard one, and links it to the placeholder through setOverrideCall.
	 * fInRefer is held true during callPlace so the new call's first events are handled as REFER,
	 * then cleared along with all REFER fields.
	 */
	private final void ExecRefer()
	{
		if (fReferURI != null)
		{
			fInRefer = true;
			
			boolean isE2ee = fReferTermID == fTerminalE2EEID;
			int newCall = callPlace(fReferURI, isE2ee, false, null);
			if (newCall != 0)
			{
				
				AmSipCall newAmsipCall = fSoftphoneEngine.getCallByID(newCall);
				if (newAmsipCall != null)
				{
					newAmsipCall.setOverrideCall(fReferCall);
				}	
			}
			fReferURI = null;
			fReferCall.Free();
			fReferCall = null;
			fReferTermID = 0;
		}	
		fInRefer = false;
	}
	
	/**
	 * With a null hook every listener is notified, since a callback may add or remove listeners.
	 * After each call the slot is checked again, and if it changed the same index is visited once
	 * more instead of advancing. A NullPointerException is logged and ends delivery of this event.
	 */
	private void sendEvent(SoftphoneTerminal terminalRef, AmSipCall call, AmSipCall.AmSipSession session, AmSipCall.sSessionEvent evt, ISoftphoneEvent hookEvent)
	{
		
		try
		{
			if (hookEvent == null)
			{
				if (fsoftphoneEventLst != null)
				{
					int i = 0;
					
					while (fsoftphoneEventLst != null && i < fsoftphoneEventLst.length())
					{	
						hookEvent = fsoftphoneEventLst.get(i);
						if (hookEvent != null)
						{
							onCallEventConvertAndSend(hookEvent, terminalRef, call, session, evt);
							// Example: listener B in slot 1 removes itself, slot 1 becomes null,
							// the loop revisits slot 1, finds null and moves on. A grown array is
							// picked up because the field is re-read.
							if (fsoftphoneEventLst == null || i >= fsoftphoneEventLst.length() || fsoftphoneEventLst.get(i) != hookEvent)
							{
								// search for another i... (i point into terminated event listener so continue)
								continue;
							}
							i++;
						}	
						else
						{
							i++;
						}	
					}
				}	
				return;
			}
			else
			{
				onCallEventConvertAndSend(hookEvent, terminalRef, call, session, evt);
			}
		}
		catch(NullPointerException e)
		{
			Log.d("Softphone", "NPE" + e.getMessage());
			return;
		}
	}

	/**
	 * System-event counterpart of sendEvent, using the same revisit-on-change loop but without
	 * catching exceptions.
	 */
	private void sendEventSystem(SoftphoneTerminal.sSystemProperties reason, ISoftphoneEvent hookEvent)
	{
		if (hookEvent == null)
		{
			if (fsoftphoneEventLst != null)
			{
				int i = 0;
				while (fsoftphoneEventLst != null && i < fsoftphoneEventLst.length())
				{
					hookEvent = fsoftphoneEventLst.get(i);
					if (hookEvent != null)
					{
						onSytemEventConvertAndSend(hookEvent, reason);
						if (fsoftphoneEventLst == null || i >= fsoftphoneEventLst.length() || fsoftphoneEventLst.get(i) != hookEvent)
						{
							// search for another i... (i point into terminated event listener so continue)
							continue;
						}
						i++;
					}
					else
					{
						i++;
					}	
				}
			}	
			return;
		}
		onSytemEventConvertAndSend(hookEvent, reason);
	}
	
	/**
	 * Replays state to one hook, or to all listeners when hook is null. A positive callID replays
	 * only that call. Otherwise each terminal's connection status becomes Initiated, LogIn or
	 * LogOut, every call is replayed, and finally the eNil system event reports speaker state.
	 */
	private void refreshStatus(ISoftphoneEvent hookEvent, int callID)
	{
		if (fSoftphoneEngine != null)
		{
			AmSipCall call = null;
			AmSipCall []			lstCall = null;
			
			if (callID > 0)
			{
				call = fSoftphoneEngine.getCallByID(callID);
			}
			else// send full Status...
			{	
				SoftphoneTerminal [] lstTerminal = fSoftphoneEngine.geTerminals();
				if (lstTerminal != null)
				{
					for (int i = 0; i < lstTerminal.length; i++)
					{
						switch (lstTerminal[i].getConnexionStatus())
						{
							case eStatus_Start:
								sendEvent(lstTerminal[i], call, null, AmSipCall.sSessionEvent.eSession_Initiated, hookEvent);
								break;
								
							case eStatus_Run:
								sendEvent(lstTerminal[i], call, null, AmSipCall.sSessionEvent.eSession_LogIn, hookEvent);
								break;
								
							case eStatus_Stop:
								sendEvent(lstTerminal[i], call, null, AmSipCall.sSessionEvent.eSession_LogOut, hookEvent);
								break;
								
							default:
								break;
						}
					}
				}
				
				lstCall = fSoftphoneEngine.getCallLst();
				if (lstCall.length != 0)
				{
					call = lstCall[0];
				}
				else 
				{
					call = null;
				}	
			}
			
			// Walks the call list by index. With a positive callID lstCall stays null, so the loop
			// stops after one call; with two calls it visits index 0, then 1, then ends when i
			// reaches 2.
			for (int i = 0; call != null;)
			{
				// contains call  data...
				sendEvent(call.getTerminalOwner(), call, null, AmSipCall.sSessionEvent.eSession_Create, hookEvent);
				
				for (AmSipCall.AmSipSession currentSession : call.getSessions())
				{
					if (currentSession != null)
					{
						//contains session data...
						sendEvent(call.getTerminalOwner(), call, currentSession, AmSipCall.sSessionEvent.eSession_Create, hookEvent);
						
						sendEvent(call.getTerminalOwner(), call, currentSession, currentSession.getSessionEvent(), hookEvent);
						sendEvent(call.getTerminalOwner(), call, currentSession, currentSession.getSessionVideoEvent(), hookEvent);
					}	
				}
	
				call = ++i < (lstCall != null ? lstCall.length : 0) ? lstCall[i] : null;
			}
			
			//All Other System...
			sendEventSystem(SoftphoneTerminal.sSystemProperties.eNil, hookEvent);
		}	
	}
	
	/**
	 * A null call counts as requested, as does a call owned by the E2EE terminal or one whose
	 * public and internal IDs differ.
	 */
	private boolean callIsE2EEModeRequested(AmSipCall amSipCall)
	{
		return amSipCall == null ? true : amSipCall.getTerminalOwner().getID() == fTerminalE2EEID || amSipCall.getCallId() != amSipCall.getInternalCallID();
	}
	
	/**
	 * In unique mode the listener in slot 0 is removed first, unless it already is this hook, in
	 * which case nothing happens. A hook already present anywhere is left alone without a replay.
	 * Otherwise the last null slot found is reused, or the array grows by one, and only the new
	 * hook receives refreshStatus.
	 */
	private void addListener(ISoftphoneEvent hookEvent, boolean unique)
	{
		if (unique)
		{
			if (fsoftphoneEventLst != null && fsoftphoneEventLst.length() > 0 && fsoftphoneEventLst.get(0) != null)
			{
				if (fsoftphoneEventLst.get(0) != hookEvent)
					removeListener(fsoftphoneEventLst.get(0));
				else
					return;
			}
		}
		
		
		if (fsoftphoneEventLst == null)
		{
			fsoftphoneEventLst = new AtomicReferenceArray<ISoftphoneEvent>(1);
			fsoftphoneEventLst.set(0, hookEvent);
			refreshStatus(hookEvent, 0);
		}
		else
		{
			int oldI = -1;
			int i = 0;
			while (i < fsoftphoneEventLst.length() && fsoftphoneEventLst.get(i) != hookEvent)
			{
				// Slot 0 is reused only in unique mode. For example, [A, null, B] plus C gives [A,
				// C, B], while [null] plus C in shared mode grows to [null, C].
				if (fsoftphoneEventLst.get(i) == null && (unique || i != 0))
				{
					oldI = i;
				}
				i++;
			}
			if (i == fsoftphoneEventLst.length())
			{
				if (oldI == -1)// store in +1...
				{
					// The new hook goes at the last index and the old entries are copied downward
					// from the end.
					AtomicReferenceArray<ISoftphoneEvent> newFsoftphoneEventLst = new AtomicReferenceArray<ISoftphoneEvent>(fsoftphoneEventLst.length() + 1);
					newFsoftphoneEventLst.set(i, hookEvent);
					while (i != 0)
					{
						i--;
						newFsoftphoneEventLst.set(i, fsoftphoneEventLst.get(i));
					}
					fsoftphoneEventLst = newFsoftphoneEventLst;
				}	
				else
				{
					fsoftphoneEventLst.set(oldI, hookEvent);
				}
				// assume no sendEvent is running...
				refreshStatus(hookEvent, 0);
			}
		}	
	}
	
	/**
	 * Single shared instance; destroy sets it back to null.
	 */
	static private Softphone fSelf = null;
	
	/**
	 * In unique mode the slot array is first replaced by an empty one, discarding every earlier
	 * listener. addListener then finds length 0, grows it to one slot holding hook and replays
	 * state to it.
	 */
	static public Softphone getInstance(ISoftphoneEvent hookEvent, boolean unique)
	{
		fSelf = getInstance();
		if (unique)
		{
			fSelf.fsoftphoneEventLst = new AtomicReferenceArray<ISoftphoneEvent>(0);
		}
		fSelf.addListener(hookEvent, unique);
		return fSelf;
	}
	
	/**
	 * Creates the instance on first use; the engine is a separate static field created by init.
	 */
	static private Softphone getInstance()
	{
		if (fSelf == null)
			fSelf = new Softphone();
		return fSelf;
	}
	
	static public boolean hasInstance()
	{
		return fSelf != null;
	}
	
	public SoftphoneEngine getSoftphoneEngine()
	{
		return fSoftphoneEngine;
	}
	
	private final static boolean sManageBluetoothByDefault = true;
	private final static boolean sManageBluetoothBluetoothAudioRoute = true;
	private final static boolean sManageBluetoothClickByDefault = true;
	
	/**
	 * Static entry that only prepares the engine library; instance init calls it with false.
	 */
	public static void init(boolean eJNINotLoadedOnUI)
	{
		SoftphoneEngine.initEmpty(eJNINotLoadedOnUI);
	}
	
	public static boolean getInitedFirst()
	{
		return SoftphoneEngine.getInitedFisrt();
	}
	
	public static boolean getInited()
	{
		return SoftphoneEngine.getInited();
	}
	
	/**
	 * Runs static init, works out the register expiry, creates the engine once (it is static and
	 * survives later init calls), applies stored user settings, configures the engine, creates or
	 * updates the terminals, then calls readyToRun.
	 */
	public void init(String appName, String appVersion, Context context, SoftphoneSettings settings)
	{
		init(false);

		// Example: unregisterOnlyAtSignOut with expireInterval 0 gives 0; without it, 0 gives
		// SoftphoneEngine.sRegisterExpire and 600 gives 600.
		int expires = 0;
		if (settings.unregisterOnlyAtSignOut)
			expires = settings.expireInterval;
		else if (settings.expireInterval > 0)
		{
			expires = settings.expireInterval;
		}	
		else
		{
			expires = SoftphoneEngine.sRegisterExpire;
		}
	
		if (fSoftphoneEngine == null)
			fSoftphoneEngine = new SoftphoneEngine(appName,
												   appVersion,
												   settings.agentName,
												   context,
												   this,
												   this);
			
		// Applies preferences saved by setUserSettings before the engine existed; with none stored
		// this does nothing.
		_UserSettingsToSoftphone(fUserSettgingsBack);// can apply user sound Setting AFTER refresh...
		
		fSoftphoneEngine.setContext(context);
		if (settings != null)
		{
			fSoftphoneEngine.setDebugLevel(settings.debuglevel);
			fSoftphoneEngine.setVideoCapability(settings.video);
			
			fSoftphoneEngine.setManageBluetooth(settings.manageBluetooth);
			fSoftphoneEngine.setCanRouteToBluetooth(settings.manageBluetoothBluetootAudiohRoute);
			fSoftphoneEngine.setBluetoothManageButton(settings.manageBluetoothButtonCLick);
			
			fSoftphoneEngine.setCustomCodecLst(settings.listCodecs);
			
			fSoftphoneEngine.setAutoRestartVideoAfterHold(settings.videoAutoRestartAfterHold);
			
			if (settings.disableAutoStopOnNoINVITE)
					fSoftphoneEngine.disableAutoStopOnNoINVITE();
			
			switch (settings.SIPTLS_MinVersionMode)
			{
				case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED:
					fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneEngine.SIPTLS_MIN_VERSION_ACCEPT_RECOMMENDED);
					break;
				
				case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_ALL:
					fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneEngine.SIPTLS_MIN_VERSION_ACCEPT_ALL);
					break;
					
				case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_1:
					fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneEngine.SIPTLS_MIN_VERSION_ACCEPT_V1_1);
					break;
				
				case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_2:
					fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneEngine.SIPTLS_MIN_VERSION_ACCEPT_V1_2);
					break;
					
				case SoftphoneSettings.SIPTLS_MIN_VERSION_ACCEPT_V1_3:
					fSoftphoneEngine.setSIPTLSMinVersionMode(SoftphoneEngine.SIPTLS_MIN_VERSION_ACCEPT_V1_3);
					break;
					
				default:
					fSoftphoneEngine.setSIPTLSMinVersionMode(settings.SIPTLS_MinVersionMode);
					break;
			}
    		
    		int port = 0;
    		// Strips ":port" from the proxy and writes the bare host back into settings, so a
    		// second init with the same object sees no port.
    		if (settings.proxyAddress != null)
			if (settings.proxyAddress.indexOf(':') != -1)
			{
				port = Integer.parseInt(settings.proxyAddress.substring(settings.proxyAddress.indexOf(':') + 1));
				settings.proxyAddress = settings.proxyAddress.substring(0, settings.proxyAddress.indexOf(':'));
			}	
    		
    		
    		int tls = 0;
    		if (settings.SIPTLS)
    			tls = SoftphoneTerminal.eSecureMode_SIPTLS;
    		
    		// Both flags set give eSecureMode_SIPTLS | eSecureMode_SRTP; neither gives 0.
    		if (settings.SRTP)
    			tls |= SoftphoneTerminal.eSecureMode_SRTP;
    		
			// A terminal is created only once. Later init calls change only login and password, so
			// server, proxy, port and secure mode keep their first values.
			if (fTerminalStdID == 0)
			{
				fTerminalStdID = fSoftphoneEngine.createTerminal(settings.community,
																 settings.loginSuffix,
		        												 settings.registrarServer,
		        												 settings.proxyAddress,
		        												 port,
		        												 settings.login,
		        												 settings.password,
		        												 expires,
		        												 tls,
		        												 false,
		        												 settings.appId,
		        												 settings.deviceId,
		        												 settings.pnToken,
		        												 settings.unregisterOnlyAtSignOut);
			}
			else
			{
				fSoftphoneEngine.changeTerminalSettings(fTerminalStdID, settings.login, settings.password);
			}
			
			if (settings.login_E2EE != null)// by default E2EE 0 means login_E2EE with no size()...
			if (settings.login_E2EE.length() != 0)
			{
				// Port is reset so the standard proxy's port is not reused for the E2EE proxy.
				port = 0;
	    		if (settings.proxyAddress_E2EE != null)
				if (settings.proxyAddress_E2EE.indexOf(':') != -1)
				{
					port = Integer.parseInt(settings.proxyAddress_E2EE.substring(settings.proxyAddress_E2EE.indexOf(':') + 1));
					settings.proxyAddress_E2EE = settings.proxyAddress_E2EE.substring(0, settings.proxyAddress_E2EE.indexOf(':'));
				}	
	    		
	    		tls = 0;
	    		if (settings.SIPTLS_E2EE)
	    			tls = SoftphoneTerminal.eSecureMode_St4K;// SIP TLS together with SRTP
					
				if (fTerminalE2EEID == 0)
				{
					fTerminalE2EEID = fSoftphoneEngine.createTerminal(settings.community,
																	  settings.loginSuffix,
			        												  settings.registrarServer,
			        												  settings.proxyAddress_E2EE,
			        												  port,
			        												  settings.login_E2EE,
			        												  settings.password_E2EE,
			        												  expires,
			        												  tls,
			        												  false,
			        												  settings.appId,
			        												  settings.deviceId,
			        												  settings.pnToken,
			        												  settings.unregisterOnlyAtSignOut);
				}
				else
				{
					fSoftphoneEngine.changeTerminalSettings(fTerminalE2EEID, settings.login_E2EE, settings.password_E2EE);
				}
			}
		}
		// Called whether or not settings were given, after all terminals exist.
		fSoftphoneEngine.readyToRun();
	}
	
	/**
	 * Copies tone flags and audio filter mode only; setUserSettings copies the video fields
	 * itself.
	 */
	final private void _UserSettingClone(SoftphoneUserSettings srcSettings, SoftphoneUserSettings destSettings)
	{
		destSettings.toneDefaultCountry = srcSettings.toneDefaultCountry;
		destSettings.toneExtraToneEnable = srcSettings.toneExtraToneEnable;
		
		destSettings.toneCallWaitingBeepEnable = srcSettings.toneCallWaitingBeepEnable;
		destSettings.toneCallOnHoldBeepEnable = srcSettings.toneCallOnHoldBeepEnable;
		destSettings.toneCallWaitingVibratorEnable = srcSettings.toneCallWaitingVibratorEnable;
		destSettings.toneCallEndBeepEnable = srcSettings.toneCallEndBeepEnable;
		destSettings.audioFilterMode = srcSettings.audioFilterMode;
	}
	
	/**
	 * Pushes preferences to the engine. It returns false when settings or engine is missing so the
	 * caller can store them instead.
	 */
	final private boolean _UserSettingsToSoftphone(SoftphoneUserSettings settings)
	{
		if (settings != null)
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.setToneCountry(settings.toneDefaultCountry);
			fSoftphoneEngine.setToneExtraEnabled(settings.toneExtraToneEnable);
			fSoftphoneEngine.setToneCallWaitingBeepEnabled(settings.toneCallWaitingBeepEnable);
			fSoftphoneEngine.setToneCallWaitingOnHoldBeepEnabled(settings.toneCallOnHoldBeepEnable);
			fSoftphoneEngine.setToneCallWaitingVibratorEnabled(settings.toneCallWaitingVibratorEnable);
			fSoftphoneEngine.setToneCallEndBeepEnabled(settings.toneCallEndBeepEnable);
			
			switch (settings.audioFilterMode)
			{
				case SoftphoneUserSettings.AUDIO_FILTER_MODE_NONE:
					fSoftphoneEngine.setAudioFilterMode(0);
					break;
				
				case SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY:
					fSoftphoneEngine.setAudioFilterMode(1);
					break;
					
				case SoftphoneUserSettings.AUDIO_FILTER_MODE_ALWAYS:
					fSoftphoneEngine.setAudioFilterMode(2);
					break;
					
				default:
					fSoftphoneEngine.setAudioFilterMode(1);
					break;
			}
				
			fSoftphoneEngine.setVideoEnable(settings.videoEnable);
			fSoftphoneEngine.setVideoH264_Hardware(settings.videoCodecH264Hardware);
			
			fSoftphoneEngine.setVideoSize(settings.videoSize);
			fSoftphoneEngine.setVideoFPS(settings.videoFPS);
			
			return true;
		}
		return false;
	}
	
	// allow call before settings initialisation is done...
	private SoftphoneUserSettings fUserSettgingsBack;
	
	/**
	 * Reads preferences back from the engine. An engine filter mode outside 0 to 2 leaves the
	 * caller's preset value in place.
	 */
	final private boolean _UserSettingsFromSoftphone(SoftphoneUserSettings settings)
	{
		if (settings != null)
		if (fSoftphoneEngine != null)
		{
			settings.toneDefaultCountry = fSoftphoneEngine.getToneCountry();
			settings.toneExtraToneEnable = fSoftphoneEngine.getToneExtraEnabled();
			settings.toneCallWaitingBeepEnable = fSoftphoneEngine.getToneCallWaitingBeepEnabled(true);
			
			settings.toneCallOnHoldBeepEnable = fSoftphoneEngine.getToneCallWaitingOnHoldBeepEnabled(true);
			settings.toneCallWaitingVibratorEnable = fSoftphoneEngine.getToneCallWaitingVibratorEnabled(true);
			settings.toneCallEndBeepEnable = fSoftphoneEngine.getToneCallEndBeepEnabled(true);
			
			switch (fSoftphoneEngine.getAudioFilterMode())
			{
				case 0:
					settings.audioFilterMode = SoftphoneUserSettings.AUDIO_FILTER_MODE_NONE;
					break;
				
				case 1:
					settings.audioFilterMode = SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY;
					break;
					
				case 2:
					settings.audioFilterMode = SoftphoneUserSettings.AUDIO_FILTER_MODE_ALWAYS;
					break;
			}
			
			settings.videoEnable = fSoftphoneEngine.getVideoEnable(true);
			settings.videoCodecH264Hardware = fSoftphoneEngine.getVideoH264_Hardware();
			
			settings.videoSize = fSoftphoneEngine.getVideoSize();
			settings.videoFPS = fSoftphoneEngine.getVideoFPS();
			
			return true;
		}
		return false;
	}
	
	/**
	 * Starts from defaults: speaker-only filter, video on, no hardware H264. Without an engine
	 * only tones and filter come from the stored copy, because _UserSettingClone skips the video
	 * fields, so those keep the defaults.
	 */
	public SoftphoneUserSettings getUserSettings()
	{
		SoftphoneUserSettings res = new SoftphoneUserSettings();
		res.audioFilterMode = SoftphoneUserSettings.AUDIO_FILTER_MODE_SPEAKER_ONLY;
		res.videoEnable = true;
		res.videoCodecH264Hardware = false;
		
		if (!_UserSettingsFromSoftphone(res))
		{
			if (fUserSettgingsBack != null)
			{
				_UserSettingClone(fUserSettgingsBack, res);
			}
		}	
		return res;
	}
	
	public void setUserSettings(SoftphoneUserSettings settings)
	{
		// Without an engine the settings are only stored until init applies them.
		if (!_UserSettingsToSoftphone(settings))
		{
			// The store is created on first use and later calls overwrite it; init applies it once
			// the engine exists.
			if (fUserSettgingsBack == null)
				fUserSettgingsBack = new SoftphoneUserSettings();
			_UserSettingClone(settings, fUserSettgingsBack);
			fUserSettgingsBack.videoEnable = settings.videoEnable;
			fUserSettgingsBack.videoCodecH264Hardware = settings.videoCodecH264Hardware;
			fUserSettgingsBack.videoSize = settings.videoSize;
			fUserSettgingsBack.videoFPS = settings.videoFPS;
		}
	}
	
	/**
	 * Stops the E2EE terminal first, then the standard one, then clears the global mute.
	 */
	public void stopAllConnection()
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef;
			terminalRef = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
			if (terminalRef != null)
			{
				terminalRef.stopCnx(true , false);
			}	
			terminalRef = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
			if (terminalRef != null)
			{
				terminalRef.stopCnx(true , false);
			}	
			setSoftphoneMute(false);
		}	
	}
	
	/**
	 * With stopAll, each terminal is stopped and freed. Either way the terminal IDs are reset,
	 * listener slots are nulled before the array is dropped so a running broadcast sees empty
	 * slots, the engine is destroyed and the singleton is released. Without an engine only the
	 * singleton is cleared.
	 */
	public static void destroy(boolean stopAll)
	{
		if (fSelf != null)
		{
			if (fSoftphoneEngine != null)
			{
				SoftphoneTerminal terminalRef;
				terminalRef = fSoftphoneEngine.getTerminalByID(fSelf.fTerminalE2EEID);
				if (terminalRef != null && stopAll)
				{
					terminalRef.stopCnx(true , false);
					terminalRef.Free();
				}	
				terminalRef = fSoftphoneEngine.getTerminalByID(fSelf.fTerminalStdID);
				if (terminalRef != null && stopAll)
				{
					terminalRef.stopCnx(true , false);
					terminalRef.Free();
				}	
				
				fSelf.fTerminalStdID = 0;
				fSelf.fTerminalE2EEID = 0;
				
				if (fSelf.fsoftphoneEventLst != null)
				{
					for (int i = 0; i < fSelf.fsoftphoneEventLst.length(); i++)
					{
						fSelf.fsoftphoneEventLst.set(i, null);
					}
					fSelf.fsoftphoneEventLst = null;
				}	
				
				if (fSoftphoneEngine != null)
				{
					fSoftphoneEngine.destroy();
					fSoftphoneEngine = null;
				}	
			}	
		}	
		fSelf = null;
	}
	
	/**
	 * True only when the E2EE terminal exists and has connection parameters; isReadyNoST4 checks
	 * the standard terminal the same way.
	 */
	public boolean isReadyST4()
	{
		if (fSoftphoneEngine != null)
		{
			if (fTerminalE2EEID != 0)
			if (fSoftphoneEngine.getTerminalByID(fTerminalE2EEID) != null)
			{
				if (fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).getHasCnxParam())
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isReadyNoST4()
	{
		if (fSoftphoneEngine != null)
		{
			if (fTerminalStdID != 0)
				if (fSoftphoneEngine.getTerminalByID(fTerminalStdID) != null)
				{
					if (fSoftphoneEngine.getTerminalByID(fTerminalStdID).getHasCnxParam())
					{
						return true;
					}
				}
		}
		
		return false;
	}
	
	public void setEnableBluetoothButton(boolean enable)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.setEnableBluetoothButton(enable);
		}
	}
	
	public boolean getEnableBluetoothButton()
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.getEnableBluetoothButton();
		}
		return false;
	}
	
	public void disableAutoStopOnNoINVITE()
	{
		
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.disableAutoStopOnNoINVITE();
			Log.d("SoftphoneEngine", "disableAutoStopOnNoINVITE()");
		}	
		else
		{
			Log.d("SoftphoneEngine", "Couldn't disableAutoStopOnNoINVITE() fSoftphoneEngine is null");
		}
		
	}
	
	/**
	 * Starts the chosen terminal's connection; false when there is no engine or terminal.
	 */
	public boolean startRegister(boolean isE2EERequested)
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef = fSoftphoneEngine.getTerminalByID(isE2EERequested ? fTerminalE2EEID : fTerminalStdID);
			if (terminalRef != null)
			{
				return terminalRef.startCnx(true);
			}	
		}
		return false;
	}
	
	/**
	 * Refreshes the registration only if the terminal is already registered, and reports whether
	 * it was.
	 */
	public boolean isRegisteredAndRefresh(boolean isE2EERequested)
	{
		if (fSoftphoneEngine != null)
    	{
    		SoftphoneTerminal terminalRef = fSoftphoneEngine.getTerminalByID(isE2EERequested ? fTerminalE2EEID : fTerminalStdID);
    		if (terminalRef != null)
    		{
    			if (terminalRef.isRegistered())
    			{
    				terminalRef.refreshRegister();
    				return true;
    			}
    		}	
    	}
		return false;
	}
	
	public void stopRegister(boolean isE2EERequested)
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef = fSoftphoneEngine.getTerminalByID(isE2EERequested ? fTerminalE2EEID : fTerminalStdID);
			if (terminalRef != null)
			{
				terminalRef.stopCnx(true , false);
			}
		}
	}
	
	public boolean isRegistered(boolean isE2EERequested)
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef = fSoftphoneEngine.getTerminalByID(isE2EERequested ? fTerminalE2EEID : fTerminalStdID);
			if (terminalRef != null)
			{
				return terminalRef.isRegistered();	
			}
		}
		return false;
	}
	
	public void dropRegistration(boolean isE2EERequested)
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef = fSoftphoneEngine.getTerminalByID(isE2EERequested ? fTerminalE2EEID : fTerminalStdID);
			if (terminalRef != null)
			{
				terminalRef.dropRegistration();	
			}
		}
	}
	
	public String getServerUserAgent(boolean isE2EERequested)
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef = fSoftphoneEngine.getTerminalByID(isE2EERequested ? fTerminalE2EEID : fTerminalStdID);
			if (terminalRef != null)
			{
				return terminalRef.getServerUserAgent();
			}
		}
		return null;
	}
	
	/**
	 * @param isE2EERequested
	 * @return null or SWYX PNS Version....
	 */
	public String getSwyxPnsVersion(boolean isE2EERequested)
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef = fSoftphoneEngine.getTerminalByID(isE2EERequested ? fTerminalE2EEID : fTerminalStdID);
			if (terminalRef != null)
			{
				return terminalRef.getSwyxPnsVersion();
			}
		}
		return null;
	}
	
	
	public boolean isVideoEnable()
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.getVideoEnable(false);
		}
		return false;
	}

	public boolean canReceiveCall(boolean isE2EERequested)
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef = fSoftphoneEngine.getTerminalByID(isE2EERequested ? fTerminalE2EEID : fTerminalStdID);
			if (terminalRef != null)
			{
				return terminalRef.canReceiveCall();	
			}
		}
		return false;
	}
	
	/**
	 * Builds one event per valid session without notifying listeners. The array is sized by the
	 * valid call count, grows by one for each extra session and shrinks to the entries produced.
	 * For example, one call with two valid sessions grows to 2, and one null conversion shrinks it
	 * back to 1.
	 */
	public SoftphoneEvent [] refresh()
	{
		SoftphoneEvent [] tabInfos = new SoftphoneEvent[getCallsCount()];
		int index = 0;
		if (fSoftphoneEngine != null)
		{
			AmSipCall []lstCall = fSoftphoneEngine.getCallLst();
			for (AmSipCall call : lstCall )
			{
				for (AmSipCall.AmSipSession session : call.getSessions())
				{
					if (session.isValid())// Fix Multiple Session... with REFER to e2ee... etc....
					{
						if (index >= tabInfos.length)// Multiple Session
						{
							SoftphoneEvent [] newTabInfos = new SoftphoneEvent[tabInfos.length + 1];
							System.arraycopy(tabInfos, 0, newTabInfos, 0, tabInfos.length);
							tabInfos = newTabInfos;
						}
						// A null result leaves index unchanged, so the next session overwrites the
						// slot.
						tabInfos[index] = onCallEventConvertAndSend(null, call.getTerminalOwner(), call, session, session.getSessionEvent());
						if (tabInfos[index] != null)
						{
							index++;
						}	
					}
				}
			}
			
			if (index != tabInfos.length)
			{
				if (index != 0)
				{
					// Shrink
					SoftphoneEvent [] newTabInfos = new SoftphoneEvent[index];
					System.arraycopy(tabInfos, 0, newTabInfos, 0, index);
					tabInfos = newTabInfos;
				}
				else
				{
					tabInfos = new SoftphoneEvent[0];
				}	
			}
		}
		return tabInfos;
	}
	
	public void addListener(ISoftphoneEvent hookEvent)
	{
		addListener(hookEvent, false);
	}
	
	/**
	 * Nulls the slot rather than shrinking the array, so a broadcast in progress keeps valid
	 * indexes; an unknown hook is ignored.
	 */
	public void removeListener(ISoftphoneEvent hookEvent)
	{
		if (fsoftphoneEventLst != null)
		{
			int i = 0;
			while (i < fsoftphoneEventLst.length() && fsoftphoneEventLst.get(i) != hookEvent)
			{
				i++;
			}
			if (i < fsoftphoneEventLst.length())
				fsoftphoneEventLst.set(i, null);
		}
	}
	
	/**
	 * Asks the call's first session to REFER its peer number, built by the owning terminal, to the
	 * other terminal's login. A call on the standard terminal targets the E2EE one and any other
	 * call targets the standard one. The engine must exist, since it is used without a check.
	 */
	public void switchCallE2EE(int callID)
	{
		AmSipCall amSipCall = fSoftphoneEngine.getCallByID(callID);
		if (amSipCall != null)
		{
			SoftphoneTerminal terminalDstRef = null;
			int terminalRefID = amSipCall.getTerminalOwner().getID();
			if (terminalRefID == fTerminalStdID)
			{
				terminalDstRef = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);		
			}	
			else
			{
				terminalDstRef = fSoftphoneEngine.getTerminalByID(fTerminalStdID);	
			}		
			if (terminalDstRef == null)
			{
				return;
			}
			String remoteAdd = terminalDstRef.getLogin();
			if (amSipCall.getSessions().length > 0)
			{
				amSipCall.getSessions()[0].wantReferTo(amSipCall.getTerminalOwner().BuildDestAdd(amSipCall.getSessions()[0].getPeerNumber(), false, null), remoteAdd);
			}
		}
	}
	
	public boolean hasActiveCall()
	{
		return fSoftphoneEngine != null ? fSoftphoneEngine.hasActiveCall() : false;
	}
	
	public boolean hasCallsOnE2EETerminal()
	{
		return fSoftphoneEngine != null ? (fSoftphoneEngine.getTerminalByID(fTerminalE2EEID) != null ? fSoftphoneEngine.getTerminalByID(fTerminalE2EEID).getNbValidCall() != 0 : false) : false;
	}
	
	/**
	 * Scans the E2EE terminal's calls, then the standard terminal's, and stops at the first call
	 * for which callIsE2EEModeRequested is true.
	 */
	public boolean hasCallsE2EERequested()
	{
		if (fSoftphoneEngine != null)
		{
			SoftphoneTerminal terminalRef;
			boolean inE2EEMode = false;
			
			terminalRef = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
			if (terminalRef != null)
			{
				for (int i = 0; i < terminalRef.size() && !inE2EEMode; i++)
				{
					inE2EEMode = callIsE2EEModeRequested(terminalRef.get(i));
				}
			}	
			if (!inE2EEMode)
			{
				terminalRef = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
				if (terminalRef != null)
				{
					for (int i = 0; i < terminalRef.size() && !inE2EEMode; i++)
					{
						inE2EEMode = callIsE2EEModeRequested(terminalRef.get(i));
					}
				}	
			}	
			return inE2EEMode;
		}
		return false;
	}
	
	/**
	 * The flag lives in AudioInput.muted. It is pushed to both terminals only when it changes, so
	 * repeated calls with the same value do nothing. Without an engine the flag still changes.
	 */
	public void setSoftphoneMute(boolean mute)
	{
		if (AudioInput.muted != mute)// Sometime muted event triggered with mute == true / false 
		{
			AudioInput.muted = mute;
			if (fSoftphoneEngine != null)
			{
				SoftphoneTerminal terminalRef;
				terminalRef = fSoftphoneEngine.getTerminalByID(fTerminalStdID);
				if (terminalRef != null)
				{
					terminalRef.setMute(mute);
				}	
				terminalRef = fSoftphoneEngine.getTerminalByID(fTerminalE2EEID);
				if (terminalRef != null)
				{
					terminalRef.setMute(mute);
				}	
				
			}
		}	
	}

	public boolean getSoftphoneMute()
	{
		return AudioInput.muted;
	}
	
	public boolean setLowBitRateMode(boolean mode)
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.setLowBitRateMode(mode);
		}
		return false;
	}
	
	public boolean isLowBitRateMode()
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.isLowBitRateMode();
		}
		return false;
	}
	
	public void setSpeakerEnabled(boolean enabled)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.setSpeakerEnabled(enabled);
		}
	}
	
	public boolean getSpeakerEnabled()
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.getSpeakerEnabled();
		}
		return false;
	}
	
	public void switchLoudspeaker()
	{
		// Toggles the speaker; unlike setSpeakerEnabled this requires the engine to exist.
		fSoftphoneEngine.setSpeakerEnabled(!fSoftphoneEngine.getSpeakerEnabled());
	}
	
	public void setCanRouteToBluetooth(boolean enabled)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.setCanRouteToBluetooth(enabled);
		}
	}
	
	final public boolean getCanRouteToBluetooth()
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.getCanRouteToBluetooth(false);
		}
		// Without an engine this reports true, matching the default set by createSettings.
		return true;
	}
	
	final public boolean isInBluetooth()
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.isInBluetooth();
		}
		return false;
	}
	
	public void ringerMute()
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.muteRinger();
		}
	}
	
	public void setCustomRingtoneUriString(String value)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.setCustomRingtoneUriString(value);
		}
	}
	
	public int getCallsCount()
	{
		return fSoftphoneEngine != null ? fSoftphoneEngine.getNbValidCall() : 0;
	}
	
	/**
	 * Returns false only when there is no engine to hold the lease.
	 */
	public boolean acquirePostCallToneAudioLease()
	{
		if (fSoftphoneEngine == null)
		{
			return false;
		}
		fSoftphoneEngine.acquirePostCallToneAudioLease();
		return true;
	}
	
	public void releasePostCallToneAudioLease()
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.releasePostCallToneAudioLease();
		}
	}
	
	public boolean hasPostCallToneAudioLease()
	{
		return fSoftphoneEngine != null ? fSoftphoneEngine.hasPostCallToneAudioLease() : false;
	}
	
	public int getActiveCallsCount()
	{
		return fSoftphoneEngine != null ? fSoftphoneEngine.getNbActiveCalls() : 0;
	}
	
	/**
	 * Returns the engine's new call ID, or 0 without an engine; the flag selects the terminal.
	 */
	public int callPlace(String phoneNumber, boolean isE2EERequested, boolean autoAnswer, String displayName)
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.placeCall(phoneNumber, isE2EERequested ? fTerminalE2EEID : fTerminalStdID, autoAnswer, displayName);
		}
		
		return 0;
	}
	
	
	public int callPlaceWithVideo(String phoneNumber, boolean isE2EERequested, boolean autoAnswer, String displayName)
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.placeCallWithVideo(phoneNumber, isE2EERequested ? fTerminalE2EEID : fTerminalStdID, autoAnswer, displayName);
		}
		return 0;
	}
	
	public void callAnswer(int callID)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.answer(callID, false);
		}	
	}
	
	public void callAnswerWithVideo(int callID)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.answer(callID, true);
		}	
	}
	
	public boolean callDrop(int callID)
	{
		if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.dropCall(callID);
		}
		return false;
	}
	
	public void callHold(int callID)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.holdCall(callID, true);
		}
	}
	
	public void callUnhold(int callID)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.holdCall(callID, false);
		}
	}
	
	public void callSendDTMF(int callID, String dtmf, boolean saveHistory)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.sendDTMF(callID, dtmf, saveHistory);
		}
	}
	
	/**
	 * Applies the canStartVideo rule to the call's first raw session. For an unknown call only the
	 * engine's video flag counts.
	 */
	public boolean callCanStartVideo(int callID)
	{
		AmSipCall amSipCall = getAmSipCall(callID);
		
		if (amSipCall != null)
		{
			AmSipCall.AmSipSession amsipSession = fSoftphoneEngine.getCallByID(callID).getSessionsRAW().get(0);
			return fSoftphoneEngine.getVideoEnable(false) && (amsipSession == null || amsipSession.getInVideo() || (amsipSession.getRTPDirectionAudioRemote() & 1) == 1);
		}
		else if (fSoftphoneEngine != null)
		{
			return fSoftphoneEngine.getVideoEnable(false);
		}
		return false;
	}
	
	public void callVideoStart(int callID)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.startVideo(callID);
		}	
	}
	
	public void callVideoStop(int callID)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.stopVideo(callID);
		}	
	}
	
	public void callRedirect(int callID, String uri)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.redirectCall(callID, uri);
		}
	}
	
	public void callTransfer(int callIDKeepActive, int callIDToTransfer)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.transfertCall(callIDKeepActive, callIDToTransfer);
		}
	}
	
	public String callRemotesDisplayName(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			return amSipCall.getPeersName();
		}
		return "";
	}
	
	/**
	 * An unknown call reports muted; callIsSecure and callIsInE2EEMode likewise default to true.
	 */
	public boolean callIsMuted(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			return amSipCall.getMute();
		}
		return true;
	}
	
	public boolean callIsHeld(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			return amSipCall.getHold();
		}
		return false;
	}
	
	public boolean callIsIncoming(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			return amSipCall.isInCommingCall();
		}
		return false;
	}
	
	public boolean callIsSecure(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			return amSipCall.isSecure();
		}
		return true;
	}
	
	public boolean callIsInE2EEMode(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			return amSipCall.isSecure() && amSipCall.getTerminalOwner().getID() == fTerminalE2EEID;
		}
		return true;
	}
	
	public boolean callIsE2EEModeRequested(int amsipCall)
	{
		return callIsE2EEModeRequested(getAmSipCall(amsipCall));
	}
	
	public boolean callIsRinging(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			return amSipCall.getWaitAnswer();
		}
		return false;
	}
	
	/**
	 * The four RTP direction getters read the first raw session of the call and return
	 * CALL_RTP_DIRECTION_NONE for an unknown call.
	 */
	public int callRTPDirectionAudioLocal(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			AmSipCall.AmSipSession amsipSession = fSoftphoneEngine.getCallByID(amsipCallID).getSessionsRAW().get(0);
			return amsipSession.getRTPDirectionAudioLocal();
		}
		return SoftphoneConstants.CALL_RTP_DIRECTION_NONE;
	}
	
	public int callRTPDirectionAudioRemote(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			AmSipCall.AmSipSession amsipSession = fSoftphoneEngine.getCallByID(amsipCallID).getSessionsRAW().get(0);
			return amsipSession.getRTPDirectionAudioRemote();
		}
		return SoftphoneConstants.CALL_RTP_DIRECTION_NONE;
	}
	
	
	public int callRTPDirectionVideoLocal(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			AmSipCall.AmSipSession amsipSession = fSoftphoneEngine.getCallByID(amsipCallID).getSessionsRAW().get(0);
			return amsipSession.getRTPDirectionVideoLocal();
		}
		return SoftphoneConstants.CALL_RTP_DIRECTION_NONE;
	}
	
	public int callRTPDirectionVideoRemote(int amsipCallID)
	{
		AmSipCall amSipCall = getAmSipCall(amsipCallID);
		if (amSipCall != null)
		{
			AmSipCall.AmSipSession amsipSession = fSoftphoneEngine.getCallByID(amsipCallID).getSessionsRAW().get(0);
			return amsipSession.getRTPDirectionVideoRemote();
		}
		return SoftphoneConstants.CALL_RTP_DIRECTION_NONE;
	}
	
	/**
	 * Direction bits are reported only when the valid bit is set. For example, valid plus upload
	 * gives CALL_QUALITY_NET_UPLOAD; without the valid bit the result is 0.
	 */
	public int getCallQualityReportDirection(int amsipCallID)
	{
		int res = 0;
		
		if (fSoftphoneEngine != null)
			if (fSoftphoneEngine.getCallByID(amsipCallID) != null)
			{
				int quality = fSoftphoneEngine.getCallByID(amsipCallID).getSessionsRAW().get(0).getQuality();
				if ((quality & AmSipCall.AmSipSession.eQualityIsValid) != 0)// report enabled
				{
					if ((quality & AmSipCall.AmSipSession.eQualityHasUpdload) != 0)
					{
						res |= SoftphoneConstants.CALL_QUALITY_NET_UPLOAD;
					}
					
					if ((quality & AmSipCall.AmSipSession.eQualityHasDownload) != 0)
					{
						res |= SoftphoneConstants.CALL_QUALITY_NET_DOWNLOAD;
					}
				}
			}
		return res;
	}
	
	/**
	 * Masks the audio bits of the first session's quality and maps four known values; anything
	 * else, or an unknown call, gives CALL_QUALITY_AUDIO_UNKNWON.
	 */
	public int getCallQualityReport(int amsipCallID)
	{
		if (fSoftphoneEngine != null)
			if (fSoftphoneEngine.getCallByID(amsipCallID) != null)
			{
				int quality = fSoftphoneEngine.getCallByID(amsipCallID).getSessionsRAW().get(0).getQuality();
				quality &= AmSipCall.AmSipSession.eQualityAudioMask;
				
				switch (quality)
				{
					case AmSipCall.AmSipSession.eQualityNoData:
						return SoftphoneConstants.CALL_QUALITY_AUDIO_NO_DATA;
					
					case AmSipCall.AmSipSession.eQualityIsPoor:
						return SoftphoneConstants.CALL_QUALITY_AUDIO_BAD;
					
					case AmSipCall.AmSipSession.eQualityIsMedium:
						return SoftphoneConstants.CALL_QUALITY_AUDIO_MEDIUM;
						
					case AmSipCall.AmSipSession.eQualityIsGood:
						return SoftphoneConstants.CALL_QUALITY_AUDIO_GOOD;
				}
			}
		return SoftphoneConstants.CALL_QUALITY_AUDIO_UNKNWON;
	}
	
	public void endCallWithNoAnswer(int amsipCallID)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.sendNoAnswer(amsipCallID);
		}
	}
	
	public boolean isCallQualityReportByRTCP(int amsipCallID)
	{
		if (fSoftphoneEngine != null)
			if (fSoftphoneEngine.getCallByID(amsipCallID) != null)
			{
				return fSoftphoneEngine.getCallByID(amsipCallID).getSessionsRAW().get(0).HaveRTCP();
			}
		return false;
	}
	
	/**
	 * Duration of the first session, or 0 when the call or its sessions are missing; the string
	 * version falls back to "0".
	 */
	public int callGetDuration(int amsipCallID)
	{
		if (fSoftphoneEngine != null)
		{
			AmSipCall amSipCall = fSoftphoneEngine.getCallByID(amsipCallID);
			if (amSipCall != null)
			if (amSipCall.getSessionsRAW() != null)
			{
				if (amSipCall.getSessionsRAW().size() != 0)
				{
						return amSipCall.getSessionsRAW().get(0).getDuration();
				}
			}
		}
		return 0;
	}
	
	public String callGetDurationStr(int amsipCallID)
	{
		if (fSoftphoneEngine != null)
		{
			AmSipCall amSipCall = fSoftphoneEngine.getCallByID(amsipCallID);
			if (amSipCall != null)
			if (amSipCall.getSessionsRAW() != null)
			{
				if (amSipCall.getSessionsRAW().size() != 0)
				{
					return amSipCall.getSessionsRAW().get(0).getDurationStr();	
				}
			}
		}
		return "0";
	}
	
	public long callGetStartTime(int amsipCallID)
	{
		if (fSoftphoneEngine != null)
		{
			AmSipCall amSipCall = fSoftphoneEngine.getCallByID(amsipCallID);
			if (amSipCall != null)
			if (amSipCall.getSessionsRAW() != null)
			{
				if (amSipCall.getSessionsRAW().size() != 0)
				{
					return amSipCall.getSessionsRAW().get(0).getStartTime();
				}	
			}
		}
		return 0;
	}
	
	/**
	 * Resets privacy, builds a camera wrapper when a preview is given and adopts its privacy mode,
	 * then stores the remote display. Without an engine nothing is stored.
	 */
	public void videoCreate(VideoCamera2Preview videoCamera2Preview, GLSVVideoDisplay remoteVideo, Activity context)
	{
		fVideoPrivacyMode = false;
		
		if (fSoftphoneEngine != null)
		{
			if (videoCamera2Preview != null)
			{
				fSoftphoneCamera = new SoftphoneCamera(fSoftphoneEngine, context);
				
				fSoftphoneCamera.onViewCreated(videoCamera2Preview);
				
				fVideoPrivacyMode = fSoftphoneCamera.getPrivacyMode();
			}	
			
			fRemoteSurface = remoteVideo;
		}
	}
	
	/**
	 * With a camera, capture resumes with the requested facing. Otherwise a frame sender is
	 * created on the engine's video thread and internal video port for frames pushed through
	 * videoAdvSendImageFromReader; that branch needs the engine.
	 */
	public void videoStart(boolean useFrontFacing)
	{
		fUseFrontFacingCmera = useFrontFacing;
		if (fSoftphoneCamera != null)
		{
			fSoftphoneCamera.onResume(fUseFrontFacingCmera);
		}
		else 
		{
			fSoftphoneVideoImageSender = new SoftphoneVideoImageSender(fSoftphoneEngine.getVideoThreadHandler(true), fSoftphoneEngine.getInternalVideoPort());
		}
		
		return;
	}
	
	/**
	 * Pauses the camera, destroys the frame sender and stops the engine video thread, and pauses
	 * the remote display. The camera and display references are kept so videoStart can resume.
	 */
	public void videoSuspend()
	{
		if (fSoftphoneCamera != null)
		{
			fSoftphoneCamera.onPause();
		}
		
		if (fSoftphoneVideoImageSender != null)
		{
			fSoftphoneVideoImageSender.destroy();
			fSoftphoneVideoImageSender = null;
			if (fSoftphoneEngine != null)
			{
				fSoftphoneEngine.stopVideoThread();
			}
		}
		 
		if (fRemoteSurface != null)
			fRemoteSurface.onPauseVideoDisplay();
		
		return;
	}
	
	public void videoConfigurationChanged()
	{
		if (fSoftphoneCamera != null)
		{
			fSoftphoneCamera.onConfigurationChanged();
		}
	}
	
	/**
	 * Tears down capture like videoSuspend, but leaves the remote display running, then restarts
	 * through videoStart with the new facing.
	 */
	public void videoSwitchCameraTo(boolean useFrontFacing)
	{
		if (fSoftphoneCamera != null)
		{
			fSoftphoneCamera.onPause();
		}
		
		if (fSoftphoneVideoImageSender != null)
		{
			fSoftphoneVideoImageSender.destroy();
			fSoftphoneVideoImageSender = null;
			if (fSoftphoneEngine != null)
			{
				fSoftphoneEngine.stopVideoThread();
			}
		}
		
		videoStart(useFrontFacing);
		return;
	}
	
	public void videoMuteSendVideo(boolean mute)
	{
		fVideoPrivacyMode = mute;
		if (fSoftphoneCamera != null)
		{
			fSoftphoneCamera.setPrivacyMode(fVideoPrivacyMode);
		}
		
		return;
	}
	
	public boolean getVideoMuted()
	{
		if (fSoftphoneCamera != null)
		{
			return fSoftphoneCamera.getPrivacyMode();
		}
		return fVideoPrivacyMode;
	}
	
	public boolean getVideoUseFrontFacingCamera()
	{
		if (fSoftphoneCamera != null)
		{
			return fSoftphoneCamera.getUseFrontFacingCamera();
		}
		return fUseFrontFacingCmera;
		
	}
	
	/**
	 * Capture is restarted, keeping the current facing, only when a camera exists and the engine's
	 * video thread is already running.
	 */
	public void videoChangeQuality(int videoSize, int videoFPS)
	{
		if (fSoftphoneEngine != null)
		{
			fSoftphoneEngine.setVideoSize(videoSize);
			fSoftphoneEngine.setVideoFPS(videoFPS);
		}
		if (fSoftphoneCamera != null)
		if (fSoftphoneEngine.getVideoThreadHandler(false) != null)
		{
			videoSwitchCameraTo(getVideoUseFrontFacingCamera());
		}
	}
	
	static public int videoAdvPixelFormat()
	{
		return SoftphoneVideoImageSender.sVideoPixelFormat;
	}
	
	/**
	 * Takes the newest frame and drops the call if acquireLatestImage throws
	 * IllegalStateException. The frame is closed here when there is no sender or sendImage returns
	 * false; when sendImage returns true it stays open.
	 */
	public void videoAdvSendImageFromReader(ImageReader reader, int videoRotationOverWrite)
	{
		Image frame = null;
		try 
		{
			frame = reader.acquireLatestImage();
		} 
		catch (IllegalStateException e) 
		{
			return;
		}
		
		if (frame != null)
		if (fSoftphoneVideoImageSender == null || !fSoftphoneVideoImageSender.sendImage(frame, videoRotationOverWrite, fVideoPrivacyMode))
		{
			frame.close();
		}
	}
	
	/**
	 * Suspends video, then drops the display and camera references so the next videoCreate starts
	 * fresh.
	 */
	public void videoDestroy()
	{
		videoSuspend();
		fRemoteSurface = null;
		fSoftphoneCamera = null;
		return;
	}

	/**
	 * Engine call-state callback; a null hook makes sendEvent broadcast to every registered
	 * listener.
	 */
	@Override
	public void DoOnCallEvent(SoftphoneTerminal terminalRef, AmSipCall currentSession, AmSipCall.AmSipSession currentSessionSession, AmSipCall.sSessionEvent event) 
	{
		sendEvent(terminalRef, currentSession, currentSessionSession, event, null);
	}

	/**
	 * Engine callback for audio-route and network changes; a null hook broadcasts to the listeners
	 * registered with the softphone.
	 */
	@Override
	public void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties event) 
	{
		sendEventSystem(event, null);
	}

    public void callVideoHoldUnhold(int amsipCallID, boolean forceToUnhold)
    {

    }
}
