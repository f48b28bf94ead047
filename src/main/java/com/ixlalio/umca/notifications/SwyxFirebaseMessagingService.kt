/*
 * Handles Firebase push messages and token refreshes, and acts on messages only while the user is
 * signed in. Before acting, it briefly wakes the screen and CPU. A message with a "type" field is
 * treated as a call push, and an INVITE starts softphone registration as a foreground service,
 * falling back to a one-time WorkManager job when the platform refuses. A message with no type but
 * with a body goes to chat handling. A new token is saved and, if the grid is connected, the push
 * subscriptions are renewed.
 */
package com.ixlalio.umca.notifications

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Intent
import android.os.PowerManager
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.galvevik.vera.grid.ConnectionManager
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.notification.ChatPushHandler
import com.ixlalio.umc.notification.PushNotificationHelper
import com.ixlalio.umc.notification.SoftphoneRegisterForegroundService
import com.ixlalio.umc.notification.SoftphoneRegisterWorker
import com.ixlalio.umc.services.InitializationService
import com.ixlalio.umca.App
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.atomic.AtomicBoolean

class SwyxFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "SwyxFirebaseMessagingService"

    private val PUSH_TYPE_PING = "PING"
    private val PUSH_TYPE_INVITE = "INVITE"
  
    /**
     * True only while wakeUp runs, so an overlapping call returns early; it is cleared before
     * wakeUp returns.
     */
    private var wakingUp = AtomicBoolean()
    val SIP_KEY = "SIP"

    override fun onCreate() {
        wakeUp()
        super.onCreate()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // When signed out, the message is only logged: no wake-up and no handling.
        if (PreferencesManagerImpl(App.appContext).isSignedIn) {
            wakeUp()
            super.onMessageReceived(remoteMessage)
            Log.d(TAG, "Connectivity: onMessageReceived: " + remoteMessage.data)
            val data = remoteMessage.data
            val notificationType = data["type"]
            val serverId = data["serverId"]
            val chatFrom = data["body"]
            // A "type" field takes precedence, so a message with both type and body is handled
            // only as a call push.
            if (notificationType != null) {
                handelSwyxNotification(remoteMessage, notificationType, serverId)
            } else if (chatFrom != null) {
                handleChatNotification(remoteMessage)
            }

        } else {
            Log.d(TAG, "Connectivity: user is not signed in")
        }
    }

    private fun handleChatNotification(remoteMessage: RemoteMessage) {
        // Returns unless the helper reports the service type "chat", so initialization runs only
        // for chat pushes.
        if ("chat"  !=  PushNotificationHelper.getServiceTypeFromPush(remoteMessage))
            return

        InitializationService.run(applicationContext)
        ChatPushHandler.handle(this, remoteMessage)

    }

    private fun handelSwyxNotification(
        remoteMessage: RemoteMessage,
        notificationType: String,
        serverId: String?
    ) {
        // The match ignores case, so "invite" also matches; any other type, such as "PING", is
        // dropped here.
        if(notificationType.equals(PUSH_TYPE_INVITE, ignoreCase = true)) {
            proceedCallNotification()
        }

    }

    private fun wakeUp() {
        if (wakingUp.get()) {
            Log.w(TAG, "Waking up: already happening")
            return
        }
        wakingUp.set(true)
        Log.v(TAG, "Waking up: starting")
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
        // keeps it on briefly afterwards.
        val screenWakeLock = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP
                    or PowerManager.ON_AFTER_RELEASE, TAG
        )
        // Both locks are never released explicitly; each expires on its own after 2500 ms.
        screenWakeLock.acquire(2500)
        val cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        cpuWakeLock.acquire(2500)
        Log.v(TAG, "Waking up: completed")
        wakingUp.set(false)
    }

    override fun onNewToken(newToken: String) {
        Log.d(TAG, "Refreshed token")
        wakeUp()
        PreferencesManagerImpl(applicationContext).pnToken = newToken
        // Subscriptions for call, chat and alert are renewed only while the grid is CONNECTED;
        // otherwise only the saved token changes.
        resubscribeGridNotifications()
        super.onNewToken(newToken)

    }

    private fun resubscribeGridNotifications() {
        val grid = GridProvider.INSTANCE.obtain(applicationContext)
        if (grid.connectionManager.connectionState == ConnectionManager.ConnState.CONNECTED
        ) {
            grid.notificationManager.subscribeToService("call")
            grid.notificationManager.subscribeToService("chat")
            grid.notificationManager.subscribeToService("alert")
        }
    }

    private fun proceedCallNotification() {
        // The flag is set before either start path, so it holds whichever path registers.
        SoftphoneWrapper.setWaitingForInvite(true)

        try {
            startRegisterAsAForegroundService()
        }

        catch (e: ForegroundServiceStartNotAllowedException) {
            startRegisterAsAWorker()
        }
    }

    private fun startRegisterAsAWorker() {
        Log.d(TAG, "Foreground service not allowed, worker will be started")
        val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(SoftphoneRegisterWorker::class.java).build()
        WorkManager.getInstance(applicationContext).enqueue(workRequest)
    }

    private fun startRegisterAsAForegroundService() {
        val softphoneRegisterForegroundServiceIntent = Intent(App.appContext, SoftphoneRegisterForegroundService::class.java)
        ContextCompat.startForegroundService(App.appContext,  softphoneRegisterForegroundServiceIntent)
    }



}
