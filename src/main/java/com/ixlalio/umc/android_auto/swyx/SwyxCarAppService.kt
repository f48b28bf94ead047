/*
 * Connects the car-host service lifecycle to the softphone login, and checks which car hosts may
 * bind to it. onCreate sets AppStateHolder.isAndroidAutoOpen, registers with NetworkStatusTracker
 * and, if no call or invite is active, logs in and keeps watching foreground and network state so
 * it can log in again. Network type changes also lead to a forced login, but only while the app is
 * in the background and idle. onDestroy undoes the flag, both subscriptions and the coroutine
 * scope, in that order.
 */
package com.ixlalio.umc.android_auto.swyx

import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import com.ixlalio.umc.android_auto.UmcaCarSession
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umca.App
import com.ixlalio.umca.AppStateHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import network.NetworkStatusTracker

class SwyxCarAppService : CarAppService(), NetworkStatusTracker.NetworkChangeListener {

    companion object {
        val TAG: String = SwyxCarAppService::class.java.simpleName
    }

    private lateinit var networkStatusTracker: NetworkStatusTracker
    /**
     * Runs on the main thread with a SupervisorJob; it lives until onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host; other builds accept only hosts listed in the
        // allowlist array resource.
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreate() {
        super.onCreate()

        AppStateHolder.isAndroidAutoOpen = true

        networkStatusTracker = NetworkStatusTracker.getInstance(applicationContext)
        networkStatusTracker.subscribeNetworkListener()
        // Registers this service so that onNetworkTypeChange is called; onDestroy removes it
        // again.
        networkStatusTracker.subscribeNetworkChangeListener(this)

        // The watcher below is only started here, so if a call or invite is active at creation,
        // this service instance never starts it.
        if (!SoftphoneWrapper.hasCalls() && !SoftphoneWrapper.isWaitingForInvite()) {
            login()

            // Whenever the app goes to background and network is Available -> login() the service
            serviceScope.launch {
                // Produces true only when the app is in the background and the network is
                // available, for example foreground=false and network=true; the filter then lets
                // only those values reach the login step.
                combine(
                    AppStateHolder.isAppInForeground,
                    networkStatusTracker.networkStatus
                ) { isInForeground, isAvialbleNetwork ->
                    !isInForeground && isAvialbleNetwork
                }
                    .filter { it }
                    .collect {
                        Log.d(TAG, "Triggering login due to app background and network available")

                        // Re-check the call state before logging in
                        val inCall = SoftphoneWrapper.hasCalls()

                        // The call state may have changed since onCreate, so it is checked again
                        // before each login.
                        if (inCall || SoftphoneWrapper.isWaitingForInvite()) {
                            Log.d(TAG, "Call/invite active -> skip foreground login")
                        } else {
                            login()
                        }
                    }
            }
        } else {
            Log.d(TAG, "Call/invite active -> skip foreground login")
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy()")
        super.onDestroy()
        AppStateHolder.isAndroidAutoOpen = false
        networkStatusTracker.unsubscribeNetworkListener()
        networkStatusTracker.unsubscribeNetworkChangeListener(this)
        serviceScope.cancel()
    }

    override fun onNetworkTypeChange() {
        Log.d(TAG, "onNetworkTypeChange() -> force reconnect")

        //Check if the app is in the foreground, if it is, we don't want to login
        val isInForeground = AppStateHolder.isAppInForeground.value
        // Logs in only when all three hold: the app is in the background, there are no calls and
        // no invite is pending.
        if (isInForeground.not() && SoftphoneWrapper.hasCalls().not() && SoftphoneWrapper.isWaitingForInvite().not()){
            // Passes forceLogin=true, whereas the other login paths use the default false.
            login(true)
        } else{
            Log.d(TAG, "App is in foreground, skipping login in CarAppService on network type change")
        }

    }

    private fun login(forceLogin: Boolean = false) {
        Log.d(TAG, "login(forceLogin=$forceLogin) called")
        App.AppLifecycleObserver.login(forceLogin)
    }

    /**
     * The host calls this for each new session, and each call returns a fresh UmcaCarSession.
     */
    override fun onCreateSession(): Session {
        Log.d(TAG, "onCreateSession() triggered")

        return UmcaCarSession()
    }
}
