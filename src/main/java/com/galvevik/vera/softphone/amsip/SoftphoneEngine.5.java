package com.galvevik.vera.softphone.amsip;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import java.util.Arrays;
import java.util.List;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener {
	static final String tag; // for log

	protected static volatile AmsipTask fAmSipTask = null; // singleton

	private Handler fOnRun;
	private AudioManager fAudioManager = null;
	private SoftphoneTerminal.ISoftphoneCallListener fSoftphoneCallListener;
	private ISoftphoneSystemListener fSoftphoneSystemListener;
	private Vibrator fVibrator = null;

	private SoftphoneTerminal fTerminalLst = null;
	private Context fContext = null; // provide by user

	private BluetoothHeadset fBluetoothHeadset = null;
	private BluetoothA2dp fBluetoothA2dp = null;
	private BluetoothAdapter fBluetoothAdapter = null;
	private boolean fBluetoothDeviceIsConnected = false;
	private boolean fBluetoochConnectionChanged = false;
	private boolean fBluetoothStartedOn = false;
	private boolean fInBluetoothCleanVar = false; // reentrance guard between
													// clean and close
	private boolean fBluetoothNeedAnswer = false;
	private boolean fBluetoothNeedDrop = false;
	private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver = null;

	private long fWaitingNetwork = 0;
	private long fWaitingNetworkDelayAlert = 0;
	private long fTimerCheckQuality = 0;
	private static long fWaitINVITE = 0;

	private boolean fNeedRingBack = false;

	private String fBluetoothDeviceConnectedName;

	private boolean fBluetoothIsPlantronics;

	public interface ISoftphoneSystemListener {
		void DoOnHardwareEvent(SoftphoneTerminal.sSystemProperties properties);
	}

	/**
	 * Returns null on a null result, an empty result, the literal "null", a forbidden address or
	 * any exception, so callers only ever test for null.
	 */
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

	private void OnCreate(SoftphoneTerminal.ISoftphoneCallListener SoftphoneCallListener) {
		setContext(fContext);
		fSoftphoneCallListener = SoftphoneCallListener;

		// Every AmSip event and timer tick runs on the main looper, so the state below is only
		// touched from the UI thread.
		fOnRun = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// This is where you do your work in the UI thread.
				if (fTerminalLst == null || fAmSipTask == null) {
					return;
				}

				_CheckConnectivity();

				if (fWaitingNetworkDelayAlert != 0
						&& fTerminalLst != null
						&& fTerminalLst.getNbValidCall() > 0) {

					Log.d(tag, "BEEP - waiting reconnection");
					_updateTone(); // regulary update while Network Searching
				}

				// A what of -1 is a plain tick, so only the timer and Bluetooth steps run.
				if (msg.what != -1) {
					if (fAmSipTask != null && fAmSipTask.thread_started) {
						long eid = 0; // swig return long AMEvent value
						// An eid of 0 means there is no event to dispatch or release.
						if (msg.what >= 0 && msg.obj != null) {
							eid = ((Long) msg.obj).longValue();
						}
						if (eid != 0) {
							int rid = fAmSipTask.ameventgetrid(eid);

							// A registration id takes precedence, so a call event is dispatched
							// only when rid is 0 or less.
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
								// Checked again because the handlers above can stop the task.
								if (fAmSipTask != null) {
									fAmSipTask.ameventrelease(eid); // release the event
								}

							}
						}
					}
				}

				// While the network wait is armed, the else branch is skipped, so Bluetooth answer
				// and drop requests stay pending until the wait ends or times out.
				if (fWaitingNetwork != 0) {
					if (_TimerEnd(fWaitingNetwork)) {
						Log.w(tag, "No Network found. Timeout");

						SoftphoneTerminal nextTer = fTerminalLst;
						// The wait is cleared before the error is reported, so the timeout fires
						// once.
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
						if (fWaitingNetworkDelayAlert != 0
								&& fTerminalLst.getNbValidCall() > 0) {
							_tonePlayEndCall(false);
							_toneNetworkSearch(true);
						}
					}
				} else {
					if (fBluetoochConnectionChanged) {
						fBluetoochConnectionChanged = false;
						if (hasActiveCall()) {
							setVolumeControlToApp(true);
						}
					}
					if (fBluetoothNeedAnswer) {
						fBluetoothNeedAnswer = false;

						SoftphoneTerminal nextTer = fTerminalLst;
						AmSipCall Call = null;

						// A ringing call is answered first. With no ringing call, a held call is
						// resumed only if no terminal has an active call.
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
					if (fBluetoothNeedDrop) {
						fBluetoothNeedDrop = false;

						SoftphoneTerminal nextTer = fTerminalLst;
						AmSipCall Call = null;

						while (nextTer != null && Call == null) {
							Call = nextTer.getActiveCall();
							nextTer = nextTer.fNext;
						}

						// With no active call, -1 is passed in place of a call id.
						if (Call != null) {
							dropCall(Call.getCallId());
						} else
							dropCall(-1);
						if (hasActiveCall()) {
							setVolumeControlToApp(false);
						}
					}
				}
				// fWaitINVITE is static, so all engines share this timer; it is cleared before the
				// check, so it fires at most once.
				if ((fWaitINVITE != 0) && _TimerEnd(fWaitINVITE)) {
					fWaitINVITE = 0; // only one try to see if server call us
										// finally.
					if (getNbValidCall() == 0) {
						SoftphoneTerminal nextTer = fTerminalLst;
						// Only the first terminal's setting decides whether every terminal is
						// stopped.
						if (nextTer != null  && !nextTer.isUnregisterAtSignOutOnly() ) {
							Log.w(tag,	"No Invite received in the delay. Softphone stopped");
							while (nextTer != null) {
								nextTer.stopCnx(false, true);
								nextTer = nextTer.fNext;
							}
						}
					}	
				}

				if (fNeedRingBack) {
					SoftphoneTerminal nextTer = fTerminalLst;
					boolean have = false;

					while (nextTer != null) {
						AmsipRtpStats stats = null;

						// A session stops waiting for ringback once it has received audio; the
						// tone keeps updating while any alerting session still has none.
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

				// Quality is checked at most once per timer period.
				if (_TimerEnd(fTimerCheckQuality)) {
					fTimerCheckQuality = _TimerStart(1);

					SoftphoneTerminal nextTer = fTerminalLst;

					while (nextTer != null) {
						for (final AmSipCall _call : nextTer) {
							for (final AmSipCall.AmSipSession _session : _call
									.getSessions()) {
								int quality = _session.getQuality();
								_session.checkQuality();
								// high flag marks a quality change
								if ((_session.getQuality() & 0x10000000) != 0
										&& quality != _session.getQuality()) {
									String sQuality = String.valueOf(_session
											.getQuality());
									// quality level is in the low byte
									switch (_session.getQuality()
											& 0xff) {
									case 0:
										sQuality = "Unknow";
										break;
									case 1:
										sQuality = "No Data";
										break;
									case 2:
										sQuality = "Bad";
										break;
									case 3:
										sQuality = "Medium";
										break;
									case 4:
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
									// At most one session is freed per call on each pass.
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

	private void OnDestroy() {
		AudioInput.beready = false;
		AudioOutput.beready = false;
		fSoftphoneEngineBluetoothReceiver = null;
		// This ends only because Free unlinks the head terminal from fTerminalLst; each pass frees
		// the current head.
		while (fTerminalLst != null) {
			fTerminalLst.Free();
		}
		_stopTonePlay();
		_EnableBluetooth(false); // disable bluetooth AudioSco
		// Terminals, tones and Bluetooth SCO are released before the task stops, and the audio
		// mode is reset only after that.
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
	 * BluetoothDeviceClose calls back into this method; the flag makes that nested call do
	 * nothing, so the fields are nulled once, by the outer call.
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
	 * A null adapter means Bluetooth is not open. If the adapter is disabled or access is refused,
	 * it is left null, so a later call tries again.
	 */
	private void BluetoothDeviceOpen(Context context) {

		if (fBluetoothAdapter == null) {
			try {
				BluetoothManager bluettothmanager = (BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluettothmanager != null)
					fBluetoothAdapter = bluettothmanager.getAdapter();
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
			// The proxies arrive asynchronously, so fBluetoothHeadset and fBluetoothA2dp are still
			// null when this method returns.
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
									fBluetoothIsPlantronics = false;
									Log.i("Audio",
											"bluetooth: onServiceConnected headset device connected: "
													+ device + " "
													+ BluetoothDeviceConnectedName);
									fBluetoothDeviceIsConnected = true;
									// The handler reads this flag and moves volume control to the
									// app on its next message when a call is active.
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
			// HEADSET is requested before A2DP. Each profile fills only its own field in the
			// callback.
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
	 * Any failure while closing still clears all Bluetooth state.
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
	 * Only devices in STATE_CONNECTED count; a device still in STATE_CONNECTING is logged but
	 * leaves the state unconnected.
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
			// The change flag is raised only on a transition, so the handler reacts once per
			// change.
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
	 * The ringer stream type is updated before the listener is told, and only when the value
	 * changes.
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

}
