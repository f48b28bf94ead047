/*
 * Foreground service that keeps an ongoing-call notification alive, driven by start intents. The
 * foreground action carries title, content, call id, notification id and start time as extras, and
 * leads to startForeground with the notification from OnGoingCallNotificationBuilder. The stop
 * action cancels the call notification, leaves the foreground state and stops the service.
 * isForeground records which of the two paths ran last. Binding only returns an empty LocalBinder,
 * so clients reach no methods through it.
 */
package com.ixlalio.umc.notification

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.ixlalio.umca.App

class OnGoingCallNotificationService : Service() {

    companion object {
        const val STOP_SERVICE: String = "stop"
        const val FOREGROUND_SERVICE: String = "foreground"
    }

    private val tag = "OnGoingCallNotificationService"

    private val binder = LocalBinder()
    // android-all's Service still holds the removed setForeground(boolean), so the setter gets
    // its own JVM name.
    @set:JvmName("setIsForeground")
    var isForeground = false

    class LocalBinder : Binder()

    override fun onCreate() {
        super.onCreate()
        isForeground = false

        Log.i(tag, "On create ${this.hashCode()}")
    }

    override fun onDestroy() {
        Log.i(tag, "On destroy ${this.hashCode()}")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or any other action matches neither branch, so
        // nothing happens.
        if (intent?.action == STOP_SERVICE) {
            stopService()
        } else if (intent?.action == FOREGROUND_SERVICE) {
            val title = intent.getStringExtra(NotificationConstants.KEY_TITLE) ?: ""
            val callId = intent.getStringExtra(NotificationConstants.KEY_CALL_ID) ?: ""
            val content = intent.getStringExtra(NotificationConstants.KEY_CONTENT) ?: ""
            // When the extra is absent the id falls back to 1, so the notification is posted as id
            // 1.
            val notificationId =
                intent.getIntExtra(NotificationConstants.KEY_NOTIFICATION_ID, 1)
            val callStartTime = intent.getLongExtra(
                NotificationConstants.KEY_CALL_START_TIME,
                System.currentTimeMillis()
            )
            doForegroundThings(
                title,
                content,
                notificationId,
                true,
                callId,
                callStartTime
            )
        }
        // The base implementation's return value decides how the system restarts the service if
        // its process is killed.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        Log.i(tag, "On bind called! ${this.hashCode()}")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.i(tag, "Unbind! ${this.hashCode()}")
        return super.onUnbind(intent)
    }

    private fun doForegroundThings(
        title: String, content: String,
        notificationId: Int,
        withMicrophone: Boolean,
        callID: String,
        callStartTime: Long
    ) {
        Log.d(
            tag, " notification ID %s - with microphone ? %s ".format(
                notificationId,
                withMicrophone
            )
        )
        doForegroundThings30Plus(title, content, notificationId, callID, callStartTime)

        // Both exceptions are caught inside the call above, so this flag is set even when
        // startForeground was refused.
        isForeground = true
    }

    // Foreground
    private fun doForegroundThings30Plus(
        title: String,
        content: String,
        notificationId: Int,
        callID: String,
        callStartTime: Long
    ) {
        try {
            startForeground(
                notificationId,
                OnGoingCallNotificationBuilder.build(
                    title,
                    content,
                    callID,
                    callStartTime
                )
                ,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } catch (e: android.app.ForegroundServiceStartNotAllowedException) {
            Log.w(tag, "Unexpected. Foreground service error ", e)
        } catch (e: Exception) {
            Log.w(tag, "Unexpected. Foreground service error ", e)
        }

        Log.i(tag,"service foreground started.")
    }

    private fun stopService() {
        Log.w(tag,"Service stop. ${this.hashCode()} isForeground ? " + isForeground)
        // Remove notification
        NotificationShower.removeNotification(App.appContext,NotificationConstants.ID_ONGOING_CALL_NOTIFICATION)

        try {
            stopForeground(STOP_FOREGROUND_REMOVE)

            isForeground = false

            // Skipped if stopForeground throws, which leaves the service running.
            stopSelf()
        } catch (e: Exception) {
            Log.w(tag, "Unexpected error on stopService. ", e)
        }
    }

}
