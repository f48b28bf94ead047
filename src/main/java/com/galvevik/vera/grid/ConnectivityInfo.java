/*
 * Answers whether the device has an active network that offers internet capability, through one
 * enum instance that holds an Android Context. The Context is set by onContextCreate and cleared
 * by onContextDestroy; isNetworkConnected throws IllegalStateException outside that window.
 */
package com.galvevik.vera.grid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public enum ConnectivityInfo implements ContextLifecycle, IConnectivityInfo {
    INSTANCE {
        private Context context;

        // Returns false when there is no active network or its capabilities are null. INTERNET
        // capability does not mean the network has been validated.
        @Override
        public boolean isNetworkConnected() throws IllegalStateException {
            if (context == null) {
                throw new IllegalStateException("Context not initialized.");
            }

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
            Log.d("ConnectivityInfo", String.valueOf(networkCapabilities));
            return (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        }

        @Override
        public void onContextCreate(Context context) {
            Log.d("ConnectivityInfo", "onContextCreate()");
            this.context = context;
        }

        @Override
        public void onContextDestroy() {
            context = null;
        }
    };
}
