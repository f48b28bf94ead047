/*
 * Base application that runs a device safety check at start-up and tracks whether the whole app is
 * in the foreground or background. onCreate marks the app started, runs the check on the shared
 * executor, then registers itself with the process lifecycle so ON_START and ON_STOP flip a flag
 * that isInBackground exposes. The flags and the stored context are static, so they are shared
 * across the process and readable without an instance.
 */
package com.galvevik.vera.grid.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galvevik.vera.grid.concurrency.TaskExecutor;

import java.util.concurrent.Executor;

public abstract class GridApplication extends Application implements LifecycleObserver {

    private final String tag = GridApplication.class.getSimpleName();
    private static boolean inBackground;
    private static boolean started;
    protected final Executor executor = TaskExecutor.getNewInstance(5);
    private static Context coligoAppContext;
    /**
     * Number of a new SIM card waiting to be linked to the account; null when there is none.
     */
    public String SimID;

    @Override
    public void onCreate() {
        // Set before anything else, so a static caller during the rest of creation does not get
        // the IllegalStateException.
        started = true;
        super.onCreate();
        if (initializeEncryption())
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        coligoAppContext = getApplicationContext();
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        inBackground = true;
        Log.v(tag, "Application is in the background");
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        inBackground = false;
        Log.v(tag, "Application is in the foreground");
    }

    /**
     * Throws until onCreate has run; after that it returns false until the first ON_STOP arrives.
     */
    public static boolean isInBackground() throws IllegalStateException {

        if (!started) {
            throw new IllegalStateException("Grid application has not been started");
        }
        return inBackground;
    }

    /**
     * Initialize encryption.
     */
    private boolean initializeEncryption() {
        synchronized (this) {
            safetyCheck();
        }
        return true;
    }

    private void safetyCheck() {
        new GridApplicationSafetyCheck(getApplicationContext(), executor).check();
    }

    public static Context getColigoAppContext() {
        return coligoAppContext;
    }
}
