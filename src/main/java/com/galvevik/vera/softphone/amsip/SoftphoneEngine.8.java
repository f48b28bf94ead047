package com.galvevik.vera.softphone.amsip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener {
	static final String tag;

	private enum sGSMCommStatus {
		eGSMUnkown, eGSMIdle, eGSMRinging, eGSMBlabla
	}

	/**
	 * May be null, and every notification checks it first.
	 */
	private ISoftphoneSystemListener fSoftphoneSystemListener;

	/** C'est le gestionnaire audio du système pour router le son. **/
	private AudioManager fAudioManager = null;

	/** Liste des terminaux softphones. **/
	private SoftphoneTerminal fTerminalLst = null;

	////////////////////////////////////////////////////////////////
	

	private boolean fEnableBluetoothButton = true;
	/** Indique qu'on va gérer le bluetooth **/
	private boolean fBluetoothEnabled = false;

	/** Indique qu'on va gérer le bouton bluetooth **/
	private boolean fManageBluetooth = true;

	/** Indique qu'on peut router le son vers le bluetooth. **/
	private boolean fBluetoothCanRoute = true;
	
	/** Indique qu'on a le bluetooth connecté en wireless. **/
	private boolean fBluetoothDeviceIsConnected = false;
	
	/** Indique qu'on peut avoir une modification des information bluetooth (changement de device ou de connection). **/
	private boolean fBluetoochConnectionChanged = false;

	/** Indique qu'on a été prévenu de l'activation du SCO. **/
	private boolean fBluetoothScoOn = false;

	/** Indique qu'on a une application en écoute sur le bluetooth. **/
	private boolean fBluetoothStartedOn = false;

	/** Indique qu'on va gérer le bouton du bluetooth. **/
	private boolean fBluetoochManageButton = true;

	/** Pour ignorer le changement du bluetooth et de passer les alertes sur le doff et le don. **/
	private boolean fBluetoothNeedAnswer = false;

	/** Pour ignorer le changement du bluetooth et de passer les alertes sur le doff et le don. **/
	private boolean fBluetoothNeedDrop = false;

	private String fBluetoothDeviceConnectedName;

	private boolean fBluetoothIsPlantronics;

	/**
	 * Indique qu'un appel est en train de sonner.
	 */
	private boolean fInRing;

	/**
	 * Indique qu'on revient d'une mise en attente du réseau.
	 */
	private long fWaitingNetwork;

	private HandlerThread fVideoBackgroundThread;

	private Handler fVideoBackgroundHandler;

	////////////////////////////////////////////////////////////////
	
	public void setSpeakerEnabled(boolean bActive)	{
		// A call that asks for the current state returns early, so the listener is notified only
		// on a real change.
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
			// Both branches set the same mode: MODE_IN_COMMUNICATION only during an active call,
			// otherwise MODE_NORMAL. Only the speakerphone flag differs.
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
		// Turning management off while Bluetooth is enabled also disables it at once.
		if (!fManageBluetooth && fBluetoothEnabled) {
			_EnableBluetooth(false);
		}
	}

	/**
	 * With aForReal, only the preference is reported. Otherwise Bluetooth must also be currently
	 * enabled.
	 */
	public final boolean getManageBluetooth(boolean aForReal) {
		return (fManageBluetooth) && (aForReal || fBluetoothEnabled);
	}


	public void setBluetoothManageButton(boolean aManage) {
		fBluetoochManageButton = aManage;
	}

	/**
	 * With aForReal, only the button flag counts. Otherwise Bluetooth management must also be
	 * active.
	 */
	public boolean getBluetoothManageButton(boolean aForReal) {
		return fBluetoochManageButton && (aForReal || getManageBluetooth(aForReal));
	}

	public final void setCanRouteToBluetooth(boolean aOks) {
		// Acts only on a change, and during an active call re-asserts volume control to the app.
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
		// Stays 0 when no terminal matches aTerminalID, so 0 means no call was placed.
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
		// Returns 0 without placing a call when video is disabled.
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
			// -1 means the current call. A result of 0 means there is no call, and false is
			// returned.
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
		// -1 is passed on to every terminal so each applies the action to all its calls. The same
		// pattern holds for drop, mute, no-answer, video stop and hold.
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
		// While waiting for the network, the deadline can only move earlier: it becomes the
		// earlier of the current one and a timer of 5 from now.
		if (getInWaitingNetwork()) {
			long lNewTimer = _TimerStart(5);
			if (lNewTimer < fWaitingNetwork) {
				// Le nouveau timer est plus vieux, donc on le prend à la place.
				fWaitingNetwork = lNewTimer;
			}
		}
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
		// True only when a single call was found and dropped. The -1 broadcast always returns
		// false.
		return false;
	}
	
	public final void dropSession(int aSessionID) {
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
		AmSipCall.AmSipSession lSession = findSessionByID(aCallID);
		if (lSession != null) {
			lSession.mute(aMute);
		}
	}

	public final void isolateSession(int aCallID) {
		AmSipCall.AmSipSession lSession = findSessionByID(aCallID);
		if (lSession != null) {
			lSession.getAmSipCall().isolateSession(aCallID);
		}
	}

	public final void startVideo(int aSessionID) {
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

	public final void mergeCall(int aCallID, int aOtherCallID) {
		// An id of 0 or less merges with the owner terminal's active call. lCall is freed after
		// merging, so callers must not use it afterwards.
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

	private void startVideoBackgroundThread() {
		// The thread must be started before getLooper, otherwise there is no looper to bind the
		// handler to.
		fVideoBackgroundThread = new HandlerThread("CameraBackground");
		fVideoBackgroundThread.start();
		fVideoBackgroundHandler = new Handler(fVideoBackgroundThread.getLooper());
	}

	private void stopVideoBackgroundThread() {
		if (fVideoBackgroundThread == null) {
			return;
		}
		// quitSafely lets messages already queued run before the looper exits, and join waits for
		// them. The references are cleared only after a completed join; if interrupted they stay
		// set and the old handler is still returned.
		fVideoBackgroundThread.quitSafely();
		try {
			fVideoBackgroundThread.join();
			fVideoBackgroundThread = null;
			fVideoBackgroundHandler = null;
		} catch (InterruptedException e) {
			Log.e(tag, e.getMessage());
		}
	}

	public Handler getVideoThreadHandler(boolean aCreateIfNeed) {
		// Created lazily. With aCreateIfNeed false this returns null when no thread is running.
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
		// Maps amSIP directions to RTP values 0..4, for example 3 (send and receive) to 4 and 0
		// (monitoring) to 3. Any other value is negated, so 7 gives -7.
		switch (AmSipDirection)
		{
		case -1:
			return 0; //"Indeterminate/Unknown";
		case 0: // We are just monitoring this session
			return 3; // "Inactive";
		case 1: // We receive to the media from this session
			return 1; //"Only Receive Media";
		case 2: // We only send media to this session
			return 2; //"Only Send Media";
		case 3: // We are both fully send and receive media from
			//this session
			return 4; //"Send and Receive Media";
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
		 * Returns null for any vendor event other than +XEVENT, matched case-insensitively. The
		 * first argument is the event name; if the arguments are missing or the first is not a
		 * String, the name stays "". onReceive ignores the returned message, so only the side
		 * effects below matter.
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

                
                Object eventArgFirst;

                try {
                    eventArgFirst = eventArgs[0];
                    eventName = (String)eventArgFirst;
                } catch (Exception e) {
                }

                PlantronicsXEventMessage msg = new PlantronicsXEventMessage(eventName);

                Log.d("Audio", "Event from Plantronics headset = " + eventName);
                
                // AUDIO marks the headset as Plantronics, which changes how
                // STATE_AUDIO_DISCONNECTED is handled. The flag lasts until the next ACL
                // disconnect.
                if (PlantronicsXEventMessage.AUDIO_EVENT.equals(eventName)) {
                	fBluetoothIsPlantronics = true;
                } else if (PlantronicsXEventMessage.BUTTON_EVENT.equals(eventName)) {
                	// BUTTON expects the button id at index 1 and its state at index 2, both
                	// Integer. Only id 2 acts as the call button.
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
		 * Ignored unless the button is enabled and an ACL link is up. The listener hears every
		 * accepted click, even when the engine does not manage the button. When it does manage it,
		 * a ringing call with no call in progress arms an answer, and a call in progress that is
		 * not on speaker and can be routed arms a drop.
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
            		// A ringing call-waiting call takes priority: once one is found the
            		// active-call search is skipped, lCall stays null and the answer path below is
            		// taken.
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
            			// Cleared so that the drop branch below cannot override the answer just
            			// armed.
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
		
	    @Override
        public void onReceive(Context context, Intent intent) {
	    	if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
	    		// A missing state defaults to 0, which matches none of the adapter states and
	    		// falls to default.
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
	    				// A Plantronics headset reports its button through the BUTTON XEVENT,
	    				// which already calls _ApplyButtonAction. Only other headsets have an
	    				// audio disconnect counted as a button click, so one press is never
	    				// handled twice.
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


	       // These are separate ifs rather than else branches, and each intent action matches at
	       // most one of them.
	       if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
	               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	               Log.i("Audio", "Bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + device + ") connected!");
	               
	               fBluetoothDeviceIsConnected = true;
	               fBluetoothDeviceConnectedName = device.getName();
	               fBluetoochConnectionChanged = true;
	       }
	       if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
	               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	               Log.i("Audio", "Bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + device + ") disconnected!");

	               // The next headset starts as a non-Plantronics device until it sends an AUDIO
	               // event.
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
					resultString.append((Object)messageProperties.get(key));
					resultString.append("");
				}
			}
			return resultString.toString();
		}
	}

	////////////////////////////////////////////////////////////////

	public interface ISoftphoneSystemListener {
		/**
		 * Called with eSpeakerMode after a speaker change and with eBluetoothButtonClick on each
		 * accepted headset button click.
		 */
		void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties aEvent);
	}

}
