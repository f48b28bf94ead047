/*
 * Runs as a short-lived foreground service that shows an ongoing incoming-call notification and
 * then, on an IO coroutine, gets the app ready to take a call. If the app is in the foreground,
 * the call goes straight to CallMaker. Otherwise the session is first restored (SSO) or logged in
 * again (password), and SIP credentials are fetched before the call is handed to CallMaker. Each
 * start request stops only itself, after an extra 1.5 s delay if the app is in the background.
 */
package com.ixlalio.umc.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.galvevik.vera.R
import com.galvevik.vera.swyx.login.LoginState
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.calls.CallMaker
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.swyx.utils.AppearOfflineManager
import com.ixlalio.umca.App
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class SoftphoneRegisterForegroundService : Service() {

    /**
     * The channel must exist before onStartCommand builds a notification on CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start reuses notification id 1001, so repeated starts replace one notification
        // rather than stacking.
        startForeground(1001, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        val isSwyxApp = true
        val delayBeforeLogin = 0L
        // Each start gets its own scope, not tied to the service lifecycle. stopSelf(startId)
        // stops the service only if startId is the latest one, so with starts 1 and 2 in flight,
        // job 1 finishing leaves the service running.
        CoroutineScope(Dispatchers.IO).launch {
            // isSwyxApp is always true here, so this delay is never taken
            if (!isSwyxApp) {
                delay(delayBeforeLogin)
            }
            try {
                Log.e(TAG, "Refresh or start register called")
                handleCallNotification()
            } catch (e: Exception) {
                Log.e(TAG, "Call handling failed", e)
            } finally {
                if (isSwyxApp && !App.isAppInForeground) {
                    // keep the service alive a little longer while in the background
                    delay(DELAY_MS)
                }
                // stop the service
                stopSelf(startId)
            }
        }
        // If the service is killed by the system due to low memory, don't restart it.
        return START_NOT_STICKY
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(App.appContext.resources.getString(R.string.incoming_call))
            .setSmallIcon(R.drawable.status_bar_icon)
            .setContentText(App.appContext.resources.getString(R.string.incoming_call_info))
            .setSmallIcon(R.drawable.call_icon_modal)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            App.appContext.resources.getString(R.string.incoming_call),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // A null NotificationManager silently skips channel creation.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * In the foreground, the existing session is used as is, with no login step.
     */
    suspend fun handleCallNotification() {
        if (App.isAppInForeground) {
            Log.d(TAG, "App is SWYX true, app is in the foreground " + App.isAppInForeground)
            CallMaker.getInstance().receiveNotificationIncomingCall(false, true)
        } else {
            loginAndHandleNotification()
        }
    }

    suspend fun loginAndHandleNotification() {
        // This read sits outside the try, so its exceptions reach the catch in onStartCommand
        // instead.
        val serverLoginData = ServerLoginDataProvider.getSwyxLoginData(App.appContext)
        try {
            // If we are on a call, don't log in again...
            if (SoftphoneWrapper.hasCalls()) {
                Log.d(TAG, "Login skipped there is ongoing call")
                return
            }
            var loginSucceeded = false
            if (App.isSsoSession()) {
                Log.d(TAG, "Push received for SSO session -> restore runtime session")

                // A blank external server falls back to the internal one. For example, external ""
                // with internal "pbx" gives "pbx" and useExternalServer false.
                val serverName = serverLoginData.serverExternal.ifBlank { null }
                    ?: serverLoginData.serverInternal

                if (serverName.isBlank()) {
                    Log.w(TAG, "SSO restore failed: missing server URL")
                    loginSucceeded = false
                } else {
                    loginSucceeded = SwyxLoginManager.restoreSsoRuntimeSession(
                        context = App.appContext,
                        serverUrl = serverName,
                        useExternalServer = serverLoginData.serverExternal.isNotBlank()
                    )
                }
            } else {
                Log.d(TAG, "Push received for password session -> normal login")
                // The password path tears down the softphone, waits 500 ms, then clears the old
                // login before logging in fresh.
                SoftphoneWrapper.killSoftphone(false)
                delay(500)
                SwyxLoginManager.clearLogin()

                SwyxLoginManager.doPnsSwyxwareLogin(
                    App.appContext,
                    serverLoginData,
                    false,
                    0,
                    true
                ).collect { state ->
                    loginSucceeded = state == LoginState.OK
                }
            }
            if (!loginSucceeded) {
                Log.d(TAG, "Login/restore failed")
                return
            }

            // Both values are read only after a successful login or restore, since that step is
            // what produces them.
            val restConnector = SwyxLoginManager.restConnector
            val accessToken = SessionManager(App.appContext).getAccessToken()

            if (restConnector == null || accessToken == null) {
                Log.w(TAG, "Cannot handle push: missing connector or access token")
                return
            }

            // The loading flag is set here but not reset in this method.
            AppearOfflineManager.isLoading.value = true
            // Every true emission triggers a separate incoming-call handling. A false emission is
            // only logged.
            restConnector.getSipCredentials().collect { success ->
                if (success) {
                    CallMaker.getInstance().receiveNotificationIncomingCall(false, true)
                } else {
                    Log.w(TAG, "getSipCredentials failed")
                }
            }

        } catch (e: UnknownHostException) {
            Log.d(App.TAG, e.toString())
        }
    }

    companion object {
        /**
         * simpleName is nullable, so TAG has type String?.
         */
        val TAG = SoftphoneRegisterForegroundService::class.simpleName
        private const val CHANNEL_ID = "softphone_register_call_channel"
        private const val DELAY_MS: Long = 1500
    }


    /**
     * Binding is not supported. The service is used only through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
