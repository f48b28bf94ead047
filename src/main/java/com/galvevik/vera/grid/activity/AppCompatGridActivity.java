/*
 * Base activity that ties each screen to the grid: it watches Wi-Fi and cellular availability,
 * listens for the result of an application safety check, binds GridService and rebroadcasts
 * permission results. onCreate sets all of these up and onDestroy releases them, while onResume
 * reruns the safety check and then restarts the heartbeat or reconnects. Network callbacks update
 * two flags and call the subclass hook onNetworkDisconnected only when both are false. The safety
 * receiver closes the activity when the check reports it unsafe, and subclasses reach grid
 * subsystems through getGrid and the manager getters.
 */
package com.galvevik.vera.grid.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galvevik.vera.grid.Grid;
import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.GridService;
import com.galvevik.vera.grid.IConnectionManager;
import com.galvevik.vera.grid.application.GridApplicationSafetyCheck;
import com.galvevik.vera.grid.chatroom.IChatManager;
import com.galvevik.vera.grid.concurrency.TaskExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppCompatGridActivity extends AppCompatActivity {

    /**
     * Action and extra keys of the broadcast sent from onRequestPermissionsResult, for components
     * that asked for permissions through this activity.
     */
    public static final String BROADCAST_REQUEST_RESULT_ACTION = "BROADCAST_REQUEST_RESULT_ACTION";
    public static final String BROADCAST_REQUEST_RESULT_CODE = "BROADCAST_REQUEST_RESULT_CODE";
    public static final String BROADCAST_REQUEST_RESULT_SUCCESS = "BROADCAST_REQUEST_RESULT_SUCCESS";
    /**
     * Created in onCreate with this activity's executor; its result comes back as a broadcast with
     * ACTION, which safetyReceiver handles.
     */
    protected GridApplicationSafetyCheck check;

    private ConnectivityManager connectivityManager = null;
    private GridService gridService;

    private final String tag = this.getClass().getSimpleName();
    private final Executor executor = TaskExecutor.getNewInstance(5);
    /**
     * Atomic because network callbacks may run on a ConnectivityManager thread rather than the
     * main thread; both flags start false until onAvailable reports a network.
     */
    private final AtomicBoolean wifiConnected = new AtomicBoolean(false);
    private final AtomicBoolean mobileConnected = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        check = new GridApplicationSafetyCheck(getApplicationContext(), executor);

        final IntentFilter filter = new IntentFilter(GridApplicationSafetyCheck.ACTION);
        // From API 33 the exported flag can be passed, and NOT_EXPORTED keeps delivery within this
        // app; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(safetyReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(safetyReceiver, filter);
        }

        // monitor network, for wifi/mobile availability
        connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Each transport gets its own request and callback so Wi-Fi and cellular are tracked
        // separately; if the service lookup returns null, nothing is registered, the flags stay
        // false and onNetworkDisconnected is never called.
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

        // gridService is set only when onServiceConnected runs, so it stays null for a while after
        // this call.
        bindService(new Intent(this, GridService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check the application is ok
        check.check();

        Log.d(tag, "onResume() called");

        // GridStartActivity skips the heartbeat and reconnect step, though the safety check above
        // still runs for it.
        if (this instanceof GridStartActivity) {
            return;
        }
        final IConnectionManager connectionManager = getGrid().getConnectionManager();
        // A live connection only needs its heartbeat restarted; otherwise a reconnect is started.
        if (connectionManager.isConnected()) {
            connectionManager.startHeartBeat();
        } else {
            connectionManager.reconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(safetyReceiver);

        // close network listener
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(wifiCallback);
            connectivityManager.unregisterNetworkCallback(mobileCallback);
        }

        // Unbinds only if a connection was reported; the catch covers unbindService rejecting a
        // connection it does not know.
        if (gridService != null) {
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(tag, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.v(tag, "Received request permission results: " + requestCode);

        // Check permissions
        // An empty grantResults array, from an interrupted request, counts as not granted.
        boolean granted = grantResults.length > 0;
        // One refusal fails the whole request; for example, results [GRANTED, DENIED] broadcast
        // success false.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // No package is set on this intent; receivers match it by BROADCAST_REQUEST_RESULT_ACTION
        // and use the request code to tell requests apart.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_REQUEST_RESULT_ACTION);
        Bundle extras = new Bundle();
        extras.putInt(BROADCAST_REQUEST_RESULT_CODE, requestCode);
        extras.putBoolean(BROADCAST_REQUEST_RESULT_SUCCESS, granted);
        broadcast.putExtras(extras);
        sendBroadcast(broadcast);
    }

    /**
     * @return Returns the instance of the grid controller
     * Can be used by subclasses to access to subsystems
     */
    public Grid getGrid() {
        // Asks GridProvider for the grid with this activity as context on every call, instead of
        // keeping a reference here.
        return GridProvider.INSTANCE.obtain(this);
    }

    /**
     * @return Returns the instance of the connection manager
     */
    protected IConnectionManager getConnectionManager() {
        return GridProvider.INSTANCE.obtain(this).getConnectionManager();
    }

    protected IChatManager getChatManager() {
        return GridProvider.INSTANCE.obtain(this).getChatManager();
    }

    /**
     * @return true if wifi or mobile connectivity available
     */
    private boolean isNetworkAvailable() {
        // True while at least one transport has reported available and has not been lost since.
        return wifiConnected.get() || mobileConnected.get();
    }

    /**
     * Network state changed
     */
    private void onNetworkChanged() {
        Log.w(tag, "Network state mobile [ " + mobileConnected.get() +
                " ] wifi [ " + wifiConnected.get() + " ]");
        // Only the loss of every tracked network reaches subclasses; for example, losing Wi-Fi
        // while cellular is up only logs, and gaining a network calls no hook.
        if (!isNetworkAvailable()) {
            onNetworkDisconnected();
        }
    }

    protected abstract void onNetworkDisconnected();

    /**
     * Tracks mobile network availability
     */
    private final ConnectivityManager.NetworkCallback mobileCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);

            Log.i(tag, "Mobile Network [ Available ]");
            // The flag is set before onNetworkChanged so that the availability check sees the new
            // state.
            mobileConnected.set(true);
            onNetworkChanged();
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);

            Log.i(tag, "Mobile Network [ Lost ]");
            mobileConnected.set(false);
            onNetworkChanged();
        }
    };

    /**
     * Tracks wifi network availability
     */
    private final ConnectivityManager.NetworkCallback wifiCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);

            Log.i(tag, "Wifi Network [ Available ]");
            wifiConnected.set(true);
            onNetworkChanged();
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);

            Log.i(tag, "Wifi Network [ Lost ]");
            wifiConnected.set(false);
            onNetworkChanged();
        }
    };

    /**
     * Finishes the activity when EXTRA_SAFE is false; a broadcast without that extra counts as
     * safe, and the isFinishing guard skips a second finish when repeated results arrive.
     */
    private final BroadcastReceiver safetyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && GridApplicationSafetyCheck.ACTION.equals(intent.getAction())) {
                boolean safe = intent.getBooleanExtra(GridApplicationSafetyCheck.EXTRA_SAFE, true);
                if (!safe) {
                    Log.e(tag, "Application is NOT safe");
                    if (!isFinishing()) {
                        Log.e(tag, "Unsafe environment, closing");
                        finish();
                    }
                } else {
                    Log.v(tag, "Application is safe");
                }
            }
        }
    };

    /**
     * Stores the bound GridService in gridService, which onDestroy checks before unbinding;
     * onServiceDisconnected sets it back to null when the connection drops.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        private final String tag = "Grid service connection";

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(tag, "Grid service bound: " + this);
            // The cast needs the binder to be a GridService.GridBinder, as returned for the
            // explicit GridService intent bound in onCreate.
            gridService = ((GridService.GridBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(tag, "Grid service unbound: " + this);
            gridService = null;
        }
    };
}
