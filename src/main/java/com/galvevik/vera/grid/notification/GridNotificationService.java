/*
 * Firebase messaging service base that wakes the device on each new token, message or message
 * deletion, keeps the Grid connection alive while pushes arrive, and later winds it down. A
 * received message starts the heartbeat or reconnects, is queued, is drained at once, and then a
 * heartbeat stop is scheduled sixty seconds out. The auth listener, subscribed in onCreate, drains
 * the queue again when the connection comes up. Pending stops live in a static map shared by every
 * instance, so each new schedule disables the earlier ones and only the newest can act. A new
 * token subscribes to the call, chat and alert services while connected.
 */
package com.galvevik.vera.grid.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.galvevik.vera.grid.ConnectionManager;
import com.galvevik.vera.grid.Grid;
import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.IConnectionManager;
import com.galvevik.vera.grid.application.GridApplication;
import com.galvevik.vera.grid.auth.AuthListener;
import com.galvevik.vera.grid.call.ICallManager;
import com.galvevik.vera.grid.error.GridError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Grid implementation of a FireBaseMessagingService service
 */

public abstract class GridNotificationService extends FirebaseMessagingService {

	public final String TAG = GridNotificationService.class.getSimpleName();

	/**
	 * Maps each posted stop action to whether it may still act. False marks an action as
	 * superseded, and each action removes its own entry when it runs. Being static, the map
	 * outlives any one service instance.
	 */
	private static final ConcurrentHashMap<Runnable, Boolean> scheduledActions = new ConcurrentHashMap<>();

	// @formatter:off // prevent formatting of the next lines

	private final String lifecycleEvent = "FCM service lifecycle event: ";
	/**
	 * Built without a looper argument, so it posts to the looper of the thread that constructs the
	 * service.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stops a second wakeUp from starting while one is under way.
	 */
	private final AtomicBoolean wakingUp = new AtomicBoolean();
	/**
	 * Messages waiting to be drained by consumeMessages. handleMessage fills it.
	 */
	private final LinkedBlockingQueue<RemoteMessage> messages = new LinkedBlockingQueue<>();

	// @formatter:on

	private final AuthListener authListener = new AuthListener() {
		@Override
		public void onConnected() {
			// Drains messages that were queued while the connection was down.
			consumeMessages();
		}

		@Override
		public void onConnecting() {
			;
		}

		@Override
		public void onError(final GridError error) {
			Log.w(TAG, "onError(): " + error.getErrorMessage());
		}

		@Override
		public void onDisconnected() {
			Log.w(TAG, "onDisconnected()");
		}
	};

	@Override
	public void onCreate() {

		Log.d(TAG, lifecycleEvent + "onCreate()");

		wakeUp();

		// Registered here and removed in onDestroy, so the listener lives exactly as long as the
		// service.
		GridProvider.INSTANCE.obtain(thisContext()).getConnectionManager().subscribe(authListener);

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		Log.d(TAG, lifecycleEvent + "onDestroy()");

		GridProvider.INSTANCE.obtain(thisContext()).getConnectionManager()
				.unsubscribe(authListener);

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(final Intent intent) {

		Log.d(TAG, lifecycleEvent + "onUnbind()");

		return super.onUnbind(intent);
	}

	@Override
	public void onLowMemory() {

		Log.w(TAG, lifecycleEvent + "onLowMemory()");

		super.onLowMemory();
	}

	@Override
	public void onNewToken(final String token) {

		wakeUp();

		Log.d(TAG, lifecycleEvent + "onNewToken()");

		final Grid grid = GridProvider.INSTANCE.obtain(thisContext());
		// Only CONNECTED subscribes the three services. DISCONNECTED triggers a reconnect, and any
		// other state does nothing.
		ConnectionManager.ConnState connState = grid.getConnectionManager().getConnectionState();

		// @formatter:off // prevent formatting of the following java code

		if(connState == ConnectionManager.ConnState.CONNECTED) {
			Log.d(TAG, "onNewToken: lib is connected, subscribe to services");
			Log.v(TAG, "subscribeToService: CALL, onNewToken");
			grid.getNotificationManager().subscribeToService("call");
			Log.v(TAG, "subscribeToService: CHAT, onNewToken");
			grid.getNotificationManager().subscribeToService("chat");
			Log.v(TAG, "subscribeToService: ALERT, onNewToken");
			grid.getNotificationManager().subscribeToService("alert");
		} else {
			if (connState == ConnectionManager.ConnState.DISCONNECTED) {
				grid.getConnectionManager().reconnect();
			}
		}
		// @formatter:on
	}

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {

		wakeUp();

		// A message with empty data is logged as a warning but is still handled.
		if (remoteMessage.getData().isEmpty()) {
			Log.w(TAG, lifecycleEvent + "onMessageReceived(): empty data");
		} else {
			Log.i(TAG, lifecycleEvent + "onMessageReceived(): " + remoteMessage.getData());
		}

		handleMessage(remoteMessage);

		super.onMessageReceived(remoteMessage);
	}

	@Override
	public void onDeletedMessages() {

		wakeUp();

		Log.d(TAG, lifecycleEvent + "onDeletedMessages()");

		super.onDeletedMessages();
	}

	/**
	 * When connected the heartbeat starts, otherwise a reconnect is requested. The message is then
	 * queued and drained, and the heartbeat stop is pushed sixty seconds past this message.
	 */
	private void handleMessage(final RemoteMessage message) {
		final IConnectionManager connectionManager = GridProvider.INSTANCE
				.obtain(thisContext()).getConnectionManager();
		if (connectionManager.isConnected()) {
			Log.v(TAG, "Starting HeartBeat");
			connectionManager.startHeartBeat();
		} else {
			Log.v(TAG, "Reconnecting");
			connectionManager.reconnect();
		}
		messages.add(message);
		consumeMessages();
		scheduleHeartBeatStop();
	}

	/**
	 * Synchronized so that disabling the old actions and registering the new one happen as one
	 * step. For example, a message at 0 s and another at 20 s: the first action is flagged false,
	 * runs at 60 s, removes itself and returns, and the second one acts at 80 s.
	 */
	private synchronized void scheduleHeartBeatStop() {
		for (Runnable scheduledAction : scheduledActions.keySet()) {
			scheduledActions.put(scheduledAction, false);
			final String message = String.format("Cancelled scheduled HeartBeat stop: %s", scheduledAction);
			Log.v(TAG, message);
		}
		final Runnable scheduledStopHeartBeatAction = new Runnable() {
			public void run() {
				// Reads the entry and then removes it. A missing entry (null) still goes ahead;
				// only an explicit false aborts.
				final Boolean enabled = scheduledActions.get(this);
				scheduledActions.remove(this);
				if (enabled != null && !enabled) {
					final String message = String.format("Scheduled HeartBeat stop is aborted: %s", this);
					Log.w(TAG, message);
					return;
				}
				try {
					final Grid grid = GridProvider.INSTANCE.obtain(thisContext());
					final ICallManager callManager = grid.getCallManager();
					// The heartbeat stops only with the app in the background and no active calls.
					// Otherwise a fresh stop is scheduled another sixty seconds out, and this
					// repeats until both hold.
					if (isBackground() && callManager.getActiveCalls().isEmpty()) {
						Log.v(TAG, "Executing scheduled HeartBeat stop");
						grid.getConnectionManager().stopHeartBeat();
					} else {
						Log.v(TAG, "Re-scheduling HeartBeat stop");
						scheduleHeartBeatStop();
					}
				} catch (final IllegalStateException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		};
		scheduledActions.put(scheduledStopHeartBeatAction, true);
		// 60 * 1000 = 60,000 ms, so the stop is posted one minute later.
		handler.postDelayed(scheduledStopHeartBeatAction, 60 * 1000);
		Log.v(TAG, "Scheduled HeartBeat stop");
	}

	private Boolean isBackground() throws IllegalStateException {
		return GridApplication.isInBackground();
	}

	/**
	 * Synchronized so the drains started from the auth listener and from handleMessage cannot
	 * interleave. The loop ends once the queue is empty.
	 */
	private synchronized void consumeMessages() {
		while (!messages.isEmpty()) {
			final RemoteMessage message = messages.poll();
			if (message != null) {
				consumeMessage(message);
			}
		}
	}

	/**
	 * Logs the message's string form.
	 */
	private void consumeMessage(final RemoteMessage message) {
		Log.d(TAG, String.format("consumeMessage(): message = %s", message.toString()));
	}

	/**
	 * Wake up the phone
	 */
	private void wakeUp() {
		// The flag is set and cleared within this one call.
		if (wakingUp.get()) {
			Log.w(TAG, "Waking up: already happening");
			return;
		}
		wakingUp.set(true);
		Log.v(TAG, "Waking up: starting");
		final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null) {
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
			// ON_AFTER_RELEASE keeps it on briefly after release. Both locks time out after 2,500
			// ms, so no explicit release is needed.
			final PowerManager.WakeLock wakeUpLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
					TAG);
			wakeUpLock.acquire(2500L);
			final PowerManager.WakeLock screenBrightLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			screenBrightLock.acquire(2500L);
			Log.v(TAG, "Waking up: completed");
		} else {
			Log.e(TAG, "Waking up: no power manager");
		}
		wakingUp.set(false);
	}

	/**
	 * Reconnect to Grid library if the library reports itself to be offline
	 */
	private void reconnect() {
		// Requests a reconnect only when not connected. A null manager is logged as an error.
		final IConnectionManager connectionManager = GridProvider.INSTANCE
				.obtain(thisContext()).getConnectionManager();
		if (connectionManager != null) {
			if (connectionManager.isConnected()) {
				Log.v(TAG, "Grid is connected");
			} else {
				Log.v(TAG, "Grid is not connected, reconnecting");
				connectionManager.reconnect();
			}
		} else {
			Log.e(TAG, "Grid connection manager is null");
		}
	}

	/**
	 * Needed inside the anonymous Runnable, where this would mean the Runnable rather than the
	 * service.
	 */
	private Context thisContext() {
		return this;
	}
}
