package com.galvevik.vera.softphone.amsip;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps terminals in a singly linked list through fNext, reacts to their call events and then
 * forwards each event to fSoftphoneCallListener.
 */
public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{

	/******************************************************************/
	/** [Enums]
	/******************************************************************/
	private enum sGSMCommStatus
	{
		eGSMUnkown,
		eGSMIdle,
		eGSMRinging,
		eGSMBlabla
	}

	/******************************************************************/
	/** [Constants]
	/******************************************************************/
	static final String tag;

	/******************************************************************/
	/** [Attributes]
	/******************************************************************/
	// amsip
	protected static volatile AmsipTask fAmSipTask;
	/**
	 * Static, so these flags and the task are shared by every engine instance.
	 */
	private static       boolean   fInitedFirst, fInited, fNetworkstarted;
	private static       long      fWaitINVITE;
	private              int       fNetworkstartedAsSecure;
	/**
	 * Only changed inside synchronized methods; counts holders of post-call tone audio.
	 */
	private              int       fPostCallToneAudioLeaseCount = 0;
	private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;
	private              long      fWaitingNetwork;
	private              String    fCustomCodecLst;
	private              String    fCustomCodecLstLowBitRate;
	private              boolean   fHaveOPUS;
	private              boolean   fNetworkAcceptWiFi, fNetworkAcceptGSMData, fNetworkAcceptRoaming;
	private boolean fInRing;
	
	private ConnectivityManager fConnectivityManager = null;
	private AudioManager        fAudioManager        = null;

	/******************************************************************/
	/** [Members]
	/******************************************************************/
	private SoftphoneTerminal   fTerminalLst     = null;

	private boolean fRingerMuted = false;

	private Context fContext = null;

	private int fIPMode = 0;
	
	private boolean fInLowBitRateMode = false;

	private boolean fAutoRestartVideoAfterHold = true;
	
	/******************************************************************/
	/** [Methods]
	/******************************************************************/
	public synchronized void acquirePostCallToneAudioLease()
	{
		fPostCallToneAudioLeaseCount++;
		// Volume control is only switched when the audio mode is not already in communication, but
		// the count is raised either way.
		if (fAudioManager != null && fAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)
		{
			setVolumeControlToApp(true);
		}
	}

	/******************************************************************/
	public synchronized void releasePostCallToneAudioLease()
	{
		// Extra releases are ignored, so the count never goes below zero.
		if (fPostCallToneAudioLeaseCount == 0)
		{
			return;
		}

		fPostCallToneAudioLeaseCount--;
		boolean hasActiveCall = hasActiveCall();
		
		// Speaker and volume control are reset only by the last release, and only when no call is
		// active; otherwise the end of the call does it.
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
		// With no network started any mode is accepted; otherwise the bits under 0xff0f must match
		// the start mode and the 0xf0 nibble is ignored, e.g. started as 0x0011 accepts 0x0021
		// (both give 0x0001) but rejects 0x0102.
		return (!fNetworkstarted || ((apMode & 0xff0f) == (fNetworkstartedAsSecure & 0xff0f)));
	}

	/******************************************************************/
	@Override
	public void DoOnCallEvent(SoftphoneTerminal apTerminal, final AmSipCall APAMSiPCall, final AmSipCall.AmSipSession APSESSIONID, final AmSipCall.sSessionEvent EVENT)
	{
		// Only NullPointerException is caught, e.g. eSession_Active with a null session; the event
		// is then not forwarded to fSoftphoneCallListener.
		try
		{
			// Video events only pass on the auto-restart flag; every other event refreshes the
			// tone before the state handling below.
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
					// Both null marks a new terminal: the task is created only for the first one,
					// and terminals are pushed at the head, so the list runs newest first. Any
					// other create clears the INVITE wait timer.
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
						fWaitINVITE = 0;
						break;
					}
				}
				case eSession_Destroy:
				{
					if ((APAMSiPCall == null) && (APSESSIONID == null))
					{
						// remove terminal from list
						if (fTerminalLst == apTerminal)
							fTerminalLst = apTerminal.fNext;
						else
						{
							SoftphoneTerminal lpTerminal = fTerminalLst;
							// If apTerminal is not in the list the walk ends on null and nothing
							// is unlinked.
							while ((lpTerminal != null) && (lpTerminal.fNext != apTerminal))
							{
								lpTerminal = lpTerminal.fNext;
							}
							if (lpTerminal != null)
								lpTerminal.fNext = apTerminal.fNext;
						}
						// The task is stopped only once the last terminal has left the list.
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

							// Audio routing is kept while a post-call tone lease is held;
							// releasePostCallToneAudioLease resets it when the last lease goes.
							if (lCallToneActive == false)
							{
								setSpeakerEnabled(false);
								setVolumeControlToApp(false);
							}
						}
					}
					else
					{
						// Only reached with a non-null session, since the two branches above cover
						// a null session.
						APSESSIONID.setNeedRingBackTone(false);
					}
					break;
				}

				case eSession_Initiated:
				{
					if ((APAMSiPCall == null) && (APSESSIONID == null))
					{
						// Captured before _InitAmSipNetwork so the flip below is true only when
						// this call started the network; then every listed terminal gets
						// credentials, else only this one.
						boolean lNetworkstarted = fNetworkstarted;
						_CheckPermissions();
						_startAmSipStack();
						if (_InitAmSipNetwork(apTerminal.getSecureMode()))
						{
							_EnableCodecList(apTerminal.getAdvancedCodecsEnabled());
							lNetworkstarted = (!lNetworkstarted);
							if (lNetworkstarted)
							{
								SoftphoneTerminal   lpList;
								lpList = fTerminalLst;
								while (lpList != null)
								{
									if (fAmSipTask != null)
									{
										// Each terminal gets two credential entries: one keyed by
										// server with login+community@server, and one keyed by
										// community with the plain login.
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
				// Initiated events reach here as well; a terminal-level event has no session and
				// does nothing here.
				case eSession_Alerting:
				{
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
					// Assumes a session; a null one ends in the NullPointerException handler.
					APSESSIONID.setNeedRingBackTone(false);
					AudioOutput.beready = true;
					AudioInput.beready = true;
					setVolumeControlToApp(true);
					break;
				}

				case eSession_LogIn:
				{
					_ResetWaitingNetwork(false);
					// The INVITE wait timer is armed only when auto-stop is on and no valid call
					// exists; a later session create clears it.
					if ((isAutoStopOnNoINVITE()) && (getNbValidCall() == 0))
					{
						fWaitINVITE = _TimerStart(4);
					}
					break;
				}
				case eSession_LogOut:
				case eSession_LoginNot:
				{
					boolean lOtherOne = true;
					SoftphoneTerminal   lpListToStop;
					lpListToStop = fTerminalLst;
					// The walk stops at the first terminal still connected or holding an active
					// call; the reset runs only when none is.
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
		// When first init is already done, a null aInitedFirst throws on unboxing; when it is not
		// done, the argument is never read.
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
		return _createTerminal(0, APCOMMUNITY, APLOGIN_SUFFIX, AP8SERVER, APPROXY, APPROXYPORT, APLOGIN, APPASS, APEXPIRETIME, AP8SECUREMODE, APCODECADVANCED, true, APAPPID, APDEVICEID, APPNTOKEN, APUNREGISTERATSIGNOUTONLY);
	}

	/******************************************************************/
	public final boolean changeTerminalSettings(int aTermID, String aLogin, String aPass)
	{
		SoftphoneTerminal   lpList;

		lpList = findSoftphoneTerminalByID(aTermID, false);

		if(lpList != null)
		{
			// Keeps the stored settings except login and password; the proxy port is passed as 0
			// and creation is refused.
			_createTerminal(aTermID, lpList.getCommunity(), lpList.getLoginSuffix(), lpList.getServer(), lpList.getProxyFullAdd(), 0,
							aLogin, aPass, lpList.getExpireInterval(), lpList.getSecureMode(), lpList.getAdvancedCodecsEnabled(), false,
							lpList.getAppId(), lpList.getDeviceId(), lpList.getPnToken(), lpList.isUnregisterAtSignOutOnly());
		}

		return (lpList != null);
	}

	/******************************************************************/
	public final void setIPMode(int aIPMode)
	{
		fIPMode = aIPMode;
	}
	
	/******************************************************************/
	public final boolean setLowBitRateMode(boolean fLowBitRateMode)
	{
		// Acts only on a real change that low bit rate allows; codecs are reapplied and every
		// session on each running terminal refreshes its SDP.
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

		// True when the resulting mode matches the request, e.g. asking for true while
		// canLowBitRateMode is false returns false, asking for false returns true.
		return (isLowBitRateMode() == fLowBitRateMode);
	}

	/******************************************************************/
	public final boolean isLowBitRateMode()
	{
		return (fInLowBitRateMode && canLowBitRateMode());
	}

	/******************************************************************/
	public final boolean canLowBitRateMode()
	{
		// Low bit rate is possible when the two codec lists differ ignoring case, or OPUS is
		// present.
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
		// A null login returns null without walking the list.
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
		return ContextCompat.checkSelfPermission(fContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	/******************************************************************/
	public boolean getCanConnect()
	{
		// init
		boolean lCanConnect = false;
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
	
					// WiFi needs fNetworkAcceptWiFi; any other connected type counts as mobile
					// data and, when roaming, also needs fNetworkAcceptRoaming, e.g. roaming data
					// with roaming refused gives false.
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
		// A nonzero timer value means the engine is waiting for the network.
		return fWaitingNetwork != 0;
	}
	
	/******************************************************************/
	protected final SoftphoneTerminal[] geTerminals()
	{
		// Counts first, then fills, so an empty list gives a zero-length array, never null.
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
		SoftphoneTerminal   lpList;
		Iterator<AmSipCall> lpIter;
		int                 ln         = 0;
		lpList = fTerminalLst;
		while(lpList != null)
		{
			// The array is sized from size(), so each terminal's iterator must return exactly that
			// many calls.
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
		SoftphoneTerminal   lpList = fTerminalLst;
		int                 lRet   = 0;
		// 0 means none; the first terminal with a current call wins, in newest-first list order.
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
		// Every failure path (no context, no permission, no manager, SecurityException) reports
		// idle, unlike getGSMInCommForSubscriptions which reports unknown.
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
			// Off-hook on any subscription beats ringing, which beats unknown, e.g. one SIM
			// ringing and another off-hook gives eGSMBlabla; one failing subscription marks
			// unknown without stopping the loop, and an empty list gives idle.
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
		fRingerMuted = true;
		_tonePlayRinger(true, 0);
	}
}
