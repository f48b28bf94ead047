/*
 * Runs a caller-supplied check on a background timer: startHeartBeat runs it at once and then
 * every 25 seconds, and the first false result stops the timer. Start and stop are synchronized on
 * the single instance, and a null timer field means stopped, so a second start is ignored.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

enum HeartBeat implements IHeartBeat {
    INSTANCE;

    private final String tag = HeartBeat.class.getSimpleName();

    private transient Timer heartbeatTimer;
    /**
     * Period in milliseconds between runs; it is read only when a new timer is created.
     */
    private long heartbeatInterval = 25000;


    public synchronized void startHeartBeat(HeartbeatOperation operation) {
        Log.d(tag, "Start");
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!operation.execute()) {
                        Log.w(tag, "Failed");
                        // This runs on the timer thread, and cancelling from inside a task lets
                        // this run finish but stops all later runs.
                        stopHeartBeat();
                    } else {
                        Log.v(tag, "Executed");
                    }
                }
            }, 0, heartbeatInterval);
        } else {
            Log.w(tag, "Already running");
        }
    }

    public synchronized void stopHeartBeat() {
        Log.d(tag, "Stop");
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer.purge();
            heartbeatTimer = null;
        } else {
            Log.w(tag, "Already stopped");
        }
    }
}
