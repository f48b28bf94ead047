package com.galvevik.vera.grid;

import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galvevik.vera.grid.call.CallListenerAdapter;
import com.galvevik.vera.grid.lifecycle.ILifecycleStatusManager;
import com.galvevik.vera.grid.lifecycle.LifecycleStatusListener;
import com.galvevik.vera.grid.model.GridCall;
import com.galvevik.vera.grid.model.Reason;

import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is an implementation that will take care with the app on background or the foreground. This should be used by anyone
 * who need to be a listener to those states. For example this should be used to start the channels or not.
 */
public class LifecycleStatusManager extends GridConnectedManager<LifecycleStatusListener, LifecycleStatusManager.LifecycleStatus>
        implements ILifecycleStatusManager, LifecycleObserver {

    /**
     * Action of the broadcast sent 30 s after the last call ends, if the app is then still in
     * background.
     */
    public static final String BROADCAST_ACTION_SCHEDULED_DISCONNECT = "BROADCAST_ACTION_SCHEDULED_DISCONNECT";

    enum LifecycleStatus {
        BACKGROUND, FOREGROUND
    }

    private final String TAG = LifecycleStatusManager.class.getSimpleName();

    /**
     * Written from lifecycle and call callbacks and read on the scheduler thread, so it must stay
     * atomic.
     */
    private final AtomicBoolean isInBackground = new AtomicBoolean();

    /**
     * Single thread, so scheduled disconnects run one at a time.
     */
    private final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

    private final CallListenerAdapter mCallListener;
    private final Runnable scheduledDisconnect;

    /**
     * Both fields are guarded by this manager's lock. Both are written from call-end callbacks and from onStart.
     */
    private Future<?> future;
    private long mBackgroundStarted;

    /**
     * Default constructor; registers itself as an observer of the process lifecycle.
     */
    LifecycleStatusManager() {
        mCallListener = new CallListenerAdapter() {
            @Override
            public void onEndCall(GridCall call, Reason reason) {
                super.onEndCall(call, reason);

                // If the app is in background invoke onStop()
                if (isInBackground.get()) {
                    // onStop only sets the background flag. Scheduling happens below.
                    onStop();
                }

                // If 0, schedule disconnect
                if (grid.getCallManagerInternal().getActiveCalls().isEmpty()
                        && grid.getCallManagerInternal().getInactiveCalls().isEmpty()) {
                    Log.d(TAG, "STOP: CALLS NOT RUNNING");
                    synchronized (LifecycleStatusManager.this) {
                        mBackgroundStarted = System.currentTimeMillis();

                        // Cancel a pending disconnect so the 30 s countdown restarts from this call
                        // end instead of two tasks stacking.
                        if (future != null) {
                            Log.d(TAG, "Thread: ALIVE (2)");
                            if (!future.isDone()) {
                                Log.d(TAG, "Thread: START INTERRUPTED (2)");
                                future.cancel(true);
                            }
                        }

                        Log.d(TAG, "Thread: SCHEDULE, " + this);
                        future = SCHEDULER.schedule(LifecycleStatusManager.this.scheduledDisconnect, 30000L,
                                TimeUnit.MILLISECONDS);
                    }
                } else {
                    Log.d(TAG, "STOP [ CALLS RUNNING ]");

                }
            }
        };

        scheduledDisconnect = new Runnable() {
            @Override
            public void run() {
                // cancel(true) interrupts a task already running. A task that has not started yet
                // is simply dropped.
                if (Thread.currentThread().isInterrupted()) {
                    Log.w(TAG, "run() called: THREAD IS INTERRUPTED");
                    return;
                }

                // Re-checked at run time. If the app returned to foreground within the 30 s, no
                // broadcast is sent.
                if (isInBackground.get()) {
                    Log.d(TAG, "run() called: BROADCAST");
                    // Send broadcast to disconnect
                    Intent intent = new Intent(BROADCAST_ACTION_SCHEDULED_DISCONNECT);
                    grid.getContext().sendBroadcast(intent);
                } else {
                    Log.w(TAG, "run() called: BROADCAST SKIPPED");
                }
            }
        };

        try {
            // LifecycleRegistry.addObserver throws IllegalStateException off the main thread. The
            // manager then stays unregistered and the lifecycle callbacks never fire.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } catch (IllegalStateException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Will be called when the app goes to background
     */

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackground() {
        // ProcessLifecycleOwner sends ON_STOP for the whole process after its last activity stops,
        // not once per activity.
        Log.d(TAG, "appInBackground() called");
        onStop();
    }

    /**
     * Will be called when the app goes to foreground
     */

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        Log.d(TAG, "appInForeground() called");
        onStart();
    }

    /**
     * This will be used with the first connection when the shared preference was not initialized. It could also used with when
     * the app needs to check if the previous state corresponds with background
     *
     * @return {@code true} if the app is in background
     */
    public boolean isAppInBackground() {
        return this.isInBackground.get();
    }

    @Override
    public void registerGridController(Grid gridController) throws GeneralSecurityException {
        super.registerGridController(gridController);
        grid.getCallManagerInternal().subscribeInternal(mCallListener);
    }

    /**
     * Will be called when the app comes to foreground; cancels a scheduled disconnect and reconnects if needed
     */
    private synchronized void onStart() {
        Log.d(TAG, "onStart() called");

        // Exit from background
        isInBackground.set(false);
        notifyObservers(LifecycleStatus.FOREGROUND);
        notifyInternalObservers(LifecycleStatus.FOREGROUND);

        // Reconnect logic runs only if a disconnect was scheduled since the last foreground. A
        // background period with no ended call leaves future null, and nothing happens.
        if (future != null) {
            Log.d(TAG, "Thread: ALIVE");
            if (!future.isDone()) {
                Log.d(TAG, "Thread: START INTERRUPTED");
                future.cancel(true);
            }

            // DISCONNECTED or ERROR reconnects at once. Otherwise it reconnects only if at least
            // 60 s passed since the last call ended, e.g. 45 s ago means no reconnect.
            if (grid.getConnectionManagerInternal().getConnectionState() == ConnectionManager.ConnState.DISCONNECTED ||
                    grid.getConnectionManagerInternal().getConnectionState() == ConnectionManager.ConnState.ERROR) {
                Log.d(TAG, "Thread: RECONNECT");

                grid.getConnectionManagerInternal().reconnect();
            } else {
                if (hasMinutePassed()) {
                    Log.d(TAG, "Thread: RECONNECT");
                    grid.getConnectionManagerInternal().reconnect();
                }
            }

            // Reset so the next background cycle starts with no pending task and no timestamp.
            mBackgroundStarted = 0;
            future = null;
        } else {
            Log.w(TAG, "Thread: NOTHING SCHEDULED, " + this);
        }
    }

    /**
     * Will be called when the app goes to background or a call ends while in background
     */
    private void onStop() {
        Log.d(TAG, "onStop() called");

        // Repeated calls (ON_STOP plus call ends) leave the flag true and change nothing else.
        if (isInBackground.get()) {
            Log.v(TAG, "Already in background");
        } else {
            // Enter background
            isInBackground.set(true);
            notifyObservers(LifecycleStatus.BACKGROUND);
            notifyInternalObservers(LifecycleStatus.BACKGROUND);
        }
    }


    /**
     * Subscribers should be notified of the lifecycle status.
     *
     * @param event The event that will be notified to the subscribers.
     * @param args  Optional variable number of parameters that could be sent to the occasion event
     */
    @Override
    protected void notifyObservers(final LifecycleStatus event, Object... args) {
        for (LifecycleStatusListener listener : mSubscriberList) {
            switch (event) {
                case FOREGROUND:
                    listener.inForeground();
                    break;
                case BACKGROUND:
                    listener.inBackground();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Internal subscribers should be notified of the lifecycle status.
     *
     * @param event The event that will be notified to the subscribers.
     * @param args  Optional variable number of parameters that could be sent to the occasion event
     */
    @Override
    protected void notifyInternalObservers(LifecycleStatus event, Object... args) {
        for (LifecycleStatusListener listener : mSubscriberInternalList) {
            switch (event) {
                case FOREGROUND:
                    listener.inForeground();
                    break;
                case BACKGROUND:
                    listener.inBackground();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Measured from mBackgroundStarted, set when the last call ended. Integer division truncates:
     * 59999 ms gives 59 s, false; 60000 ms gives true. A zero start time makes delta the whole
     * epoch time, so true.
     */
    private boolean hasMinutePassed() {
        long current = System.currentTimeMillis();
        long delta = current - mBackgroundStarted;
        long deltaInSeconds = delta / 1000;
        return deltaInSeconds >= (60);
    }


}
