/*
 * Android service that keeps the shared Grid and its companion singletons alive for its lifetime,
 * and reconnects the Grid when the network returns. onCreate initializes the provider,
 * connectivity info and both data managers, registers Wi-Fi and cellular callbacks, and
 * initializes settings on an executor; onDestroy releases them. Each network callback updates its
 * transport flag and calls onNetworkChanged. That method compares the flags with the last seen
 * state to decide between reconnecting and marking the Grid disconnected. Clients bind to reach
 * the service instance through GridBinder.
 */
package com.galvevik.vera.grid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.settings.SettingsStateProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GridService extends Service {

    private final IBinder binder = new GridBinder();
    private final String tag = getClass().getSimpleName();
    /**
     * Counts bound clients, used only for logging.
     */
    private final AtomicInteger boundCount = new AtomicInteger();

    /**
     * Executor used solely to run settings initialization from onCreate.
     */
    private final Executor executor = TaskExecutor.getNewInstance(1);
    /**
     * Overall network state: set true when any transport is up and false when both are lost;
     * compareAndSet on it detects those edges.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean wifiConnected = new AtomicBoolean(false);
    private final AtomicBoolean mobileConnected = new AtomicBoolean(false);

    /**
     * lastWifiConnected is compared with the new Wi-Fi flag to spot moves between transports while
     * staying connected.
     */
    private final AtomicBoolean lastWifiConnected = new AtomicBoolean(false);
    private final AtomicBoolean lastMobileConnected = new AtomicBoolean(false);

    private final ConnectivityManager.NetworkCallback mobileCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.i(tag, "Mobile Network [ Available ]");
            // The flag is set before onNetworkChanged so that it reads the new state.
            mobileConnected.set(true);
            onNetworkChanged();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.i(tag, "Mobile Network [ Lost ]");
            mobileConnected.set(false);
            onNetworkChanged();
        }
    };

    private final ConnectivityManager.NetworkCallback wifiCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.i(tag, "Wifi Network [ Available ]");
            wifiConnected.set(true);
            onNetworkChanged();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.i(tag, "Wifi Network [ Lost ]");
            wifiConnected.set(false);
            onNetworkChanged();
        }
    };

    private ConnectivityManager connectivityManager = null;

    /**
     * Registering the callbacks delivers onAvailable for matching networks already up, which is
     * how the initial connected state gets set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(tag, "onCreate()");
        GridProvider.INSTANCE.onContextCreate(this);
        ConnectivityInfo.INSTANCE.onContextCreate(this);

        DataManager.MEMORY.onContextCreate(this);
        DataManager.FILESYSTEM.onContextCreate(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkRequest wifiRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            connectivityManager.registerNetworkCallback(wifiRequest, wifiCallback);

            NetworkRequest mobileRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            connectivityManager.registerNetworkCallback(mobileRequest, mobileCallback);
        }

        executor.execute(() -> {
            SettingsStateProvider.INSTANCE.initialize(this);
        });
    }

    /**
     * Each start asks the grid to reconnect, and START_STICKY has the system recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String message = String.format("onStartCommand: [ %s ][ %s ][ %S ]", intent, flags, startId);
        Log.d(tag, message);
        Grid grid = GridProvider.INSTANCE.obtain(this);
        if (grid != null) {
            grid.getConnectionManager().reconnect();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(tag, "onDestroy()");
        GridProvider.INSTANCE.onContextDestroy();
        ConnectivityInfo.INSTANCE.onContextDestroy();
        DataManager.MEMORY.onContextDestroy();
        DataManager.FILESYSTEM.onContextDestroy();
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(wifiCallback);
            connectivityManager.unregisterNetworkCallback(mobileCallback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(tag, "onBind() : Bound clients: " + boundCount.incrementAndGet());
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(tag, "onUnbind() : Bound clients: " + boundCount.decrementAndGet());
        return super.onUnbind(intent);
    }

    public class GridBinder extends Binder {
        public GridService getService() {
            return GridService.this;
        }
    }

    /**
     * Invoked on network changes.
     */
    private void onNetworkChanged() {
        // Reconnects when the network comes up or when the Wi-Fi flag flips while still connected,
        // waiting 1000 ms on Wi-Fi and 400 ms otherwise first. Example: with cellular up, Wi-Fi
        // turns on, so connected stays true, but wifi true against lastWifi false counts as a
        // Wi-Fi change. It therefore sleeps 1000 ms and reconnects.
        boolean wifi = wifiConnected.get();
        boolean mobile = mobileConnected.get();
        boolean local = wifi || mobile;
        boolean lastWifi = lastWifiConnected.getAndSet(wifi);
        lastMobileConnected.set(mobile);

        Log.w(tag, "Network state mobile [ " + mobile + " ] wifi [ " + wifi + " ]");

        final boolean connectionChanged;
        GridProvider provider = GridProvider.INSTANCE;
        if (local) {
            connectionChanged = connected.compareAndSet(false, true);
            boolean wifiChanged = wifi && !lastWifi;
            // Set when Wi-Fi has just dropped while cellular remains. Example: both are up and
            // Wi-Fi is lost, giving local true, lastWifi true and wifi false, so it reconnects
            // after 400 ms.
            boolean mobileChanged = !wifi && lastWifi;
            if (!connectionChanged && !wifiChanged && !mobileChanged) {
                Log.v(tag, "Already marked as connected");
            } else {
                try {
                    Log.i(tag, "Network [ CONNECTED ]" + (connectionChanged ? "" : " (Transition)"));
                    if (wifi) {
                        // The sleep blocks the thread that delivered the callback; an interrupt
                        // skips the reconnect.
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(400);
                    }
                    Grid grid = provider.obtain(this);
                    if (grid != null) {
                        grid.getConnectionManager().reconnect();
                    }
                } catch (InterruptedException e) {
                    Log.w(tag, "InterruptedException " + e.getMessage());
                }
            }
        } else {
            // Only the true-to-false edge calls setDisconnected, so repeated losses do nothing
            // further.
            connectionChanged = connected.compareAndSet(true, false);
            if (connectionChanged) {
                Log.i(tag, "Network [ DISCONNECTED ]");
                Grid grid = provider.obtain(this);
                if (grid != null) {
                    grid.getConnectionManagerInternal().setDisconnected();
                }
            } else {
                Log.w(tag, "Already marked as disconnected");
            }
        }
    }
}
