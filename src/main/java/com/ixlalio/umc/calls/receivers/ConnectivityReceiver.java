/*
 * Keeps a static snapshot of device connectivity (data, wifi, roaming, 4G and cellular) and
 * recomputes it from ConnectivityManager, TelephonyManager and the airplane-mode setting.
 * startRegister installs a network callback that calls computeState whenever capabilities change,
 * and getDataNetworkState recomputes and returns an immutable copy of the flags. computeState,
 * isDataNetworkConnected and getDataNetworkState are static synchronized, so they share the class
 * lock. All paths need App's application context to be available.
 */
package com.ixlalio.umc.calls.receivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixlalio.umc.utils.common.Logger;
import com.ixlalio.umc.utils.common.managers.Permission;
import com.ixlalio.umca.App;

public class ConnectivityReceiver {


    /**
     * Shared flags written by computeState and isDataNetworkConnected and read only by the
     * DataNetworkState constructor.
     */
    private static boolean isDataNetwork;
    private static boolean isWifi;
    private static boolean isRoaming;
    private static boolean is4G;
    private static boolean isCellular;

    private static synchronized void computeState() {

        Context appContext = App.Companion.getAppContext();
        // Returning early keeps the flag values from the previous computation.
        if (appContext == null) {
            Logger.w("Cannot retrieve the connectivity state. This is unexpected");
            return;
        }
        ConnectivityManager cm = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        // isDataNetworkConnected also writes isDataNetwork itself. The lock is reentrant, so
        // calling it here while holding the class lock is allowed.
        isDataNetwork = isDataNetworkConnected();
        isCellular = isCellularNetwork();

        // With no data network, the transport flags are cleared, but isCellular has already been
        // updated because it does not depend on data.
        if (!isDataNetwork) {
            is4G = false;
            isWifi = false;
            isRoaming = false;
            Logger.i("Data Network ?  wifi"+isWifi +" 4G? " + is4G + " isRoaming "+isRoaming);
            return;
        }
        try {
            // Wifi is judged on the active network only; a SecurityException counts as not wifi.
            NetworkCapabilities activeCaps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            isWifi = activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (SecurityException sce) {
            Logger.w("Security exception retrieving networkCapabilities. assign  isWifi to true", sce);
            isWifi = false;
        }
        if (tm != null) {
            boolean hasPhonePermission = Permission.checkPhonePermission(appContext);
            // Roaming is read without the permission check; only the data network type is gated on
            // phone permission.
            isRoaming = tm.isNetworkRoaming();
            if (hasPhonePermission) {
                int type = tm.getDataNetworkType();
                is4G = false;

                // 4G is true for LTE or NR, and only while the data state is connected. For
                // example, NR with data suspended gives false.
                if (tm.getDataState() == TelephonyManager.DATA_CONNECTED && (type == TelephonyManager.NETWORK_TYPE_LTE
                        || type == TelephonyManager.NETWORK_TYPE_NR)) {
                    is4G = true;
                }
            } else {
                is4G = false;
                Logger.w("Phone Permissions are denied. Cannot detect Network type.");
            }
        } else {
            isRoaming = false;
            is4G = false;
        }


        Logger.d("Is Network API >=24 wifi ? " + isWifi + " 4G? " + is4G + " isRoaming " + isRoaming);


    }

    /**
     * Check the current cellular state.
     *
     * @return True if the device has a phone type and the airplane mode is not set to true
     */
    @SuppressWarnings("deprecation")
    public static boolean isCellularNetwork() {
        final Context appContext = App.Companion.getAppContext();
        final TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        // Airplane mode is read only for devices with a phone type. A missing setting leaves 0,
        // which counts as airplane mode off.
        boolean hasCellularFeature = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        int isAirplaneModeEnabled = 0;

        if (hasCellularFeature) {
            try {
                isAirplaneModeEnabled = Settings.System.getInt(appContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
            } catch (Settings.SettingNotFoundException e) {
                Logger.e("Unexpected exception detecting airplane mode. No setting found ", e);
            }

        }
        return hasCellularFeature && isAirplaneModeEnabled==0;
    }

    /**
     * Check if the device is connected to a data network
     */
    public static synchronized boolean isDataNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                App.Companion.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            // Only cellular or wifi transports count as a data network, so an active network with
            // neither gives false. A null capabilities result also gives false.
            NetworkCapabilities cpb = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (cpb != null) {
                isDataNetwork =
                        cpb.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                cpb.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } else {
                isDataNetwork = false;
            }
        } catch (SecurityException sce) {
            Logger.w("Security exception retrieving networkCapabilities. assign  dataNetwork to true", sce);
            isDataNetwork = false;
        }
        return isDataNetwork;
    }

    public static synchronized DataNetworkState getDataNetworkState() {
        Logger.in();
        // Computation and snapshot happen under the same class lock, so the returned state
        // reflects a single computation.
        computeState();
        return new DataNetworkState();
    }

    public static class DataNetworkState {

        public final boolean isDataNetwork;
        public final boolean isWifi;
        public final boolean isRoaming;
        public final boolean is4G;
        public final boolean isCellular;

        DataNetworkState() {
            // Copies the static flags at construction; later recomputations do not change this
            // object.
            this.isDataNetwork = ConnectivityReceiver.isDataNetwork;
            this.isWifi = ConnectivityReceiver.isWifi;
            this.isRoaming = ConnectivityReceiver.isRoaming;
            this.is4G = ConnectivityReceiver.is4G;
            this.isCellular = ConnectivityReceiver.isCellular;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Prefixes the default Object string, which is the class name and identity hash.
            sb.append(super.toString());
            sb.append(" isDataNetwork: " + this.isDataNetwork);
            sb.append(" isCellular: " + this.isCellular);
            sb.append(" isWifi: " + this.isWifi);
            sb.append(" is4G: " + this.is4G);
            sb.append(" isRoaming: " + this.isRoaming);
            return sb.toString();
        }
    }

    @SuppressLint("MissingPermission")
    public static void startRegister() {
        Logger.i("Start register to network changes!");


        // A request with several transport types matches networks having any of them, so both wifi
        // and cellular networks trigger the callback.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        ConnectivityManager connMgr = (ConnectivityManager) App.Companion.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null != connMgr) {
            connMgr.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    Logger.i(" RCV connectivity changes! ");
                    computeState();
                }
            });
        }
    }


}
