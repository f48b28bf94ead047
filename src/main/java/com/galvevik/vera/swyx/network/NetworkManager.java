/*
 * Reports whether the device's active network uses cellular or Wi-Fi transport by asking the
 * system connectivity service for that network's capabilities. Both public checks share one
 * private lookup and return false when there is no active network or no capabilities for it.
 */
package com.galvevik.vera.swyx.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkManager {

    private final ConnectivityManager mConnectivityManager;

    public NetworkManager(final Context context) {

        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isMobileActivated() {

        final NetworkCapabilities capabilities = getNetworkCapabilities();

        // A network can report more than one transport, so this check and isNetworkWifi are
        // independent of each other.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public boolean isNetworkWifi() {

        final NetworkCapabilities capabilities = getNetworkCapabilities();

        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private NetworkCapabilities getNetworkCapabilities() {

        final Network network = mConnectivityManager.getActiveNetwork();

        // Returns null when no network is active, and the capabilities lookup can also give null,
        // so callers must treat null as "unknown".
        return network == null ? null : mConnectivityManager.getNetworkCapabilities(network);
    }
}
