/*
 * Queues SIP install-channel operations (link, unlink, install, register, uninstall, leave,
 * unregister) on a three-thread pool. Each runs directly when the channel can push; otherwise
 * joinAndExecute receives an event name and a deferred action, or null. register and unregister
 * are guarded by atomic flags, so a call made while one is still in progress is skipped. Listeners
 * hear only about JOIN, which onJoin raises. SIP credentials and the msub link are kept in
 * encrypted storage under the KEY_ constants, and SettingsManager also reads and writes
 * KEY_SUB_LINK.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.sip.SIPListener;
import com.galvevik.vera.grid.sip.SipCredentials;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SipInstallationManager extends GridConnectedManager<SIPListener, SipInstallationManager.SipInstallationEvent>
        implements ChannelStackListener {

    public static final String KEY_SIP_USERNAME = "pref_sip_username";
    public static final String KEY_SIP_PASSWORD = "pref_sip_password";
    public static final String KEY_SUB_LINK = "pref_sub_link"; // MSUB

    private static final String tag = SipInstallationManager.class.getSimpleName();
    /**
     * With three worker threads, queued operations can run at the same time, so calls such as
     * install then register are not guaranteed to run in that order.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * 0 means idle and 1 means in progress. getAndSet checks and claims the flag in one atomic
     * step, so two concurrent callers cannot both start.
     */
    private final AtomicInteger isUnregistering = new AtomicInteger(0);
    private final AtomicInteger isRegistering = new AtomicInteger(0);

    public enum SipInstallationEvent {
        INSTALL,
        INSTALL_ERROR,
        UNINSTALL,
        REGISTER,
        UNREGISTER,
        JOIN
    }

    @Override
    protected void notifyObservers(SipInstallationEvent event, Object... data) {
        // Only JOIN reaches listeners; every other SipInstallationEvent and all data arguments are
        // ignored.
        for (SIPListener listener : mSubscriberList) {
            switch (event) {
                case JOIN:
                    listener.onUmcInstallationJoin();
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(SipInstallationEvent event, Object... data) { }

    @Override
    public void onError(GridError error) { }

    @Override
    public void onJoin(Envelope envelope) {
        Log.d(tag, "onJoin() called " + envelope.toString());
        notifyObservers(SipInstallationEvent.JOIN);
    }

    public void join() {
                grid.getSipInstallChannelInternal().join();

    }

    public void link(String msub, String strategy, String name, final PushCallback callback) {
        executor.execute(() -> {
            if (canPush()) {
                grid.getSipInstallChannelInternal().link(msub, strategy, name, callback);
            } else {
                // When the channel cannot push yet, the same link call is wrapped as the deferred
                // action under the "link_msub" event name.
                grid.getSipInstallChannelInternal().joinAndExecute("link_msub", () -> grid.getSipInstallChannelInternal().link(msub, strategy, name, callback));
            }
        });
    }

    public void unlink(String msub) {
        executor.execute(() -> {
            if (canPush()) {
                grid.getSipInstallChannelInternal().unlink(msub);
            } else {
                grid.getSipInstallChannelInternal().joinAndExecute("unlink_msub", () -> grid.getSipInstallChannelInternal().unlink(msub));
            }
        });
    }

    public void install(Runnable action) {
        executor.execute(() -> {
            if (canPush()) {
                grid.getSipInstallChannelInternal().install(action);
            } else {
                // The caller's action travels on both paths: to install() directly, or as the
                // deferred action of joinAndExecute.
                grid.getSipInstallChannelInternal().joinAndExecute("install", action);
            }
        });
    }

    public void register() {
        if (isRegistering.getAndSet(1) == 1) {
            Log.d(tag, "register() already in progress, skipping redundant call");
            return;
        }
        executor.execute(() -> {
            try {
                // Up to three tries, waiting while the channel cannot push or the push fails
                int numberOfTries = 0;
                // Trace: with the channel never ready, each pass waits 2000 ms and counts one try,
                // so the loop gives up after about 6 s with no log. A thrown register counts one
                // try and waits 500 ms before the next pass. A register call that returns normally
                // ends the loop at once.
                while (numberOfTries < 3) {
                    if (canPush()) {
                        try {
                            Log.d(tag, "Register number of tries " + numberOfTries);
                            grid.getSipInstallChannelInternal().register();
                            break;
                        } catch (Exception e) {
                            numberOfTries++;
                            if (numberOfTries >= 3) {
                                Log.d(tag, "Failed to register after 3 attempts: " + e.getMessage());
                                break;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException threadInterruptedException) {
                                // Interruption restores the thread's interrupt flag and abandons
                                // the remaining tries.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    } else {
                        numberOfTries++;
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            } finally {
                // The flag is cleared in finally, so a later register() can start even after
                // exceptions or interruption.
                isRegistering.set(0);
            }
        });
    }

    public void uninstall() {
        executor.execute(() -> {
            if (canPush()) {
                grid.getSipInstallChannelInternal().uninstall();
            } else {
                // When uninstall, leave and unregister are deferred, they pass only an event name
                // and a null action.
                grid.getSipInstallChannelInternal().joinAndExecute("uninstall", null);
            }
        });
    }

    public void leave() {
        executor.execute(() -> {
            if (canPush()) {
                grid.getSipInstallChannelInternal().leave();
            } else {
                grid.getSipInstallChannelInternal().joinAndExecute("phx_leave", null);
            }
        });
    }

    public void unregister() {
        if (isUnregistering.getAndSet(1) == 1) {
            Log.d(tag, "unregister() already in progress, skipping redundant call");
            return;
        }
        executor.execute(() -> {
            try {
                if (canPush()) {
                    grid.getSipInstallChannelInternal().unregister();
                } else {
                    grid.getSipInstallChannelInternal().joinAndExecute("unregister", null);
                }
            } finally {
                // The flag is reset by a separate pool task after a 5 s sleep, so unregister calls
                // within about 5 s of the last one are still skipped. That sleeping task holds one
                // of the three threads, and an interrupted sleep still resets the flag.
                executor.execute(() -> {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {

                    }
                    isUnregistering.set(0);
                });
            }
        });
    }

    private boolean canPush() {
        return grid.getSipInstallChannelInternal().canPush();
    }

    /**
     * Both values are read from encrypted storage and default to "" when absent. The value stored
     * under KEY_SIP_USERNAME fills the umc channel field.
     */
    public SipCredentials getSipCredentials() {
        SipCredentials sipCredentials = new SipCredentials();
        sipCredentials.setUmcChannel(DataStoreManager.getEncryptedStringSync(KEY_SIP_USERNAME, ""));
        sipCredentials.setPassword(DataStoreManager.getEncryptedStringSync(KEY_SIP_PASSWORD, ""));
        return sipCredentials;
    }
}
