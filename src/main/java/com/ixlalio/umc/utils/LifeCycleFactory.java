package com.ixlalio.umc.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.ixlalio.umc.utils.common.Logger;

/**
 * A factory for the application life cycle.
 */
public class LifeCycleFactory {

    /***
     * Action stored on call redirect; cleared when the application is paused.
     */
    private static Bundle actionToExecute;

    /***
     * Initializes the application life cycle.
     */
    public static void initialize() {
        // Observes the whole process rather than one activity, so these callbacks follow the app
        // going to foreground or background. Each call to initialize registers another observer.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                Logger.in();
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                Logger.in();
                // Dropping the stored action when the process pauses means a redirect action only
                // survives while the app stays in the foreground.
                actionToExecute = null;
            }


            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {

            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {

            }
        });
    }

    /***
     * Gets application life cycle state.
     *
     */
    public static Lifecycle.State getCurrent() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
    }

    /***
     * True when {@link #getCurrent()} is not at least in RESUMED state
     */
    public static boolean isAppBackground() {
        // STARTED counts as background here. A visible but not resumed app still returns true.
        return !getCurrent().isAtLeast(Lifecycle.State.RESUMED);
    }


    /***
     * Stores the action to be performed on call redirect.
     * @param newActionToExecute to perform
     */
    public static void resumeOnCallRedirect(Bundle newActionToExecute) {
        Logger.d("Add actionToExecute");
        // Overwrites any earlier action. Passing null clears it.
        actionToExecute = newActionToExecute;
    }

}
