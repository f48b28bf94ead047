/*
 * An Android service that follows Wi-Fi and cellular availability through two network callbacks
 * and hosts a receiver for push-notification broadcasts. `onCreate` registers the callbacks and
 * the receiver, and `onDestroy` unregisters them, so they live exactly as long as the service.
 * Each callback updates its own flag and then calls `onNetworkChanged`, which cancels notification
 * 10 once both flags are false. Binding returns a binder that hands back the service instance, and
 * removing the app's task cancels notification 1.
 */
package com.ixlalio.umc.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.ixlalio.umc.notification.PushNotificationBroadcastReceiver
import com.ixlalio.umca.App
import java.util.concurrent.atomic.AtomicBoolean

class AppService : Service() {

    private val tag = AppService::class.java.simpleName
    private val binder = AppServiceBinder()
    /**
     * There is one flag per transport, so losing Wi-Fi still counts as connected while cellular is
     * up. The callbacks write these flags and `isNetworkAvailable` reads them.
     */
    private val wifiConnected = AtomicBoolean(false)
    private val mobileConnected = AtomicBoolean(false)
    private var connectivityManager: ConnectivityManager? = null
    private val pushNotificationBroadcastReceiver = PushNotificationBroadcastReceiver()

    private val mobileCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.i(tag, "Mobile Network [ Available ]")
            mobileConnected.set(true);
            onNetworkChanged()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.i(tag, "Mobile Network [ Lost ]")
            mobileConnected.set(false)
            onNetworkChanged()
        }
    }

    private val wifiCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.i(tag, "Wifi Network [ Available ]")
            wifiConnected.set(true)
            onNetworkChanged()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.i(tag, "Wifi Network [ Lost ]")
            wifiConnected.set(false)
            onNetworkChanged()
        }

    }

    override fun onCreate() {
        super.onCreate()
        Log.v(tag, "onCreate")

        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Registering also delivers `onAvailable` for matching networks that are already
        // connected, so the flags reflect the state at creation.
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(), wifiCallback
        )

        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build(), mobileCallback)

        // The overload with an export flag exists from API 33. `RECEIVER_NOT_EXPORTED` keeps
        // broadcasts from other apps away from the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                pushNotificationBroadcastReceiver,
                IntentFilter("com.ixlalio.umc.push_notification_intent"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                pushNotificationBroadcastReceiver,
                IntentFilter("com.ixlalio.umc.push_notification_intent")
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.v(tag, "onStartCommand")
        // `START_STICKY` asks the system to recreate the service after it is killed, and that
        // restart may pass a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.v(tag, "onDestroy")

        // This mirrors the registrations in `onCreate`. `unregisterReceiver` throws if the
        // receiver was never registered.
        connectivityManager?.let {
            it.unregisterNetworkCallback(wifiCallback)
            it.unregisterNetworkCallback(mobileCallback)
        }

        unregisterReceiver(pushNotificationBroadcastReceiver)
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Called when the user removes the app's task, for example by swiping it away from recents.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        removeAllChatNotifications()
    }

    // Notification id 1 is the ongoing chat notification
    private fun removeAllChatNotifications() {
        App.obtainNotificationHelper(applicationContext).cancel(1)
    }

    private fun isNetworkAvailable(): Boolean = wifiConnected.get() || mobileConnected.get()

    // Notification id 10 is the network connection notification
    private fun onNetworkChanged() {
        Log.w(tag, "Network state mobile [ ${mobileConnected.get()} ] wifi [ ${wifiConnected.get()} ]")

        // Only the fully disconnected state is acted on. Regaining a network does nothing here.
        if (!isNetworkAvailable()) {
            Log.v(tag, "Network [ DISCONNECTED ]")
            App.obtainNotificationHelper(applicationContext).cancel(10)
        }

    }

    /**
     * Callers in the same process can bind and reach the service directly through `service`.
     */
    inner class AppServiceBinder : Binder() {
        val service: AppService?
            get() = this@AppService
    }
}
