/*
 * Builds the persistent ongoing-call notification that the foreground service and the worker post.
 * Each call first registers a notification channel under a fixed id. It then sets up two activity
 * PendingIntents: a tap that reopens the in-call screen, and a hang-up that opens the same screen
 * with a decline action and the call id. The notification uses CallStyle with a chronometer that
 * counts from the call start time. When the user has enabled Telecom, the hang-up action is
 * swapped for one launched through a TaskStackBuilder with the activity's parent stack.
 */
package com.ixlalio.umc.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umc.telecom.TelecomUtil
import com.ixlalio.umca.App

class OnGoingCallNotificationBuilder {

    companion object {

        @JvmStatic
        fun build(
            title: String,
            content: String,
            callID: String,
            callStartTimeMillis: Long = System.currentTimeMillis()
        ): Notification {
            // Despite its name, this string becomes the channel's user-visible name. The channel
            // id is the literal string passed below.
            val channelId = App.appContext.getString(R.string.notification_channel_ongoingCalls)
            val notificationManager = App.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                "ongoing_call_notification_channel",
                channelId,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.enableVibration(false)
            channel.enableLights(false)
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            // Creating a channel whose id already exists only updates its name, so the importance
            // and settings chosen the first time stay in effect.
            notificationManager.createNotificationChannel(channel)
            // Create an intent to open the activity when the notification is clicked
            val returnToCallIntent = Intent(App.appContext, UmcaInCallActivity::class.java)
            val returnToCallPendingIntent = PendingIntent.getActivity(
                App.appContext,
                0, returnToCallIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val declineIntent = Intent(App.appContext, UmcaInCallActivity::class.java)
            declineIntent.putExtra("callAction", "declineCall")
            declineIntent.putExtra("callId", callID)
            // Request code 1201 differs from the tap intent's 0. Both intents target the same
            // activity, and extras are ignored when PendingIntents are matched. With equal codes,
            // FLAG_UPDATE_CURRENT would merge them into one PendingIntent.
            val declinePendingIntent = PendingIntent.getActivity(
                App.appContext,
                1201, declineIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val caller: Person = Person.Builder()
                .setName(title)
                .build()
            val callStyle = NotificationCompat.CallStyle.forOngoingCall(
                caller, declinePendingIntent
            )

            val notificationBuilder = NotificationCompat.Builder(App.appContext, channel.id)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false) // When this parameter is set to true, the notification will be automatically removed from the status bar when tapped.
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(returnToCallPendingIntent)
                .setWhen(callStartTimeMillis)
                .setUsesChronometer(true)
                .setStyle(callStyle)

            if (TelecomUtil.isTelecomEnabledByUser()) {
                Log.i("Telecom", "Setup Ongoing Telecom Style Notification")
                val returnToCallIntentTelecom = Intent(App.appContext, UmcaInCallActivity::class.java)
                returnToCallIntentTelecom.putExtra("callAction", "declineCall")
                returnToCallIntentTelecom.putExtra("callId", callID)

                val declineStackBuilder = TaskStackBuilder.create(App.appContext)
                declineStackBuilder.addNextIntentWithParentStack(returnToCallIntentTelecom)

                val returnToCallTerminateIntent = declineStackBuilder.getPendingIntent(
                    1201,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val callStyleTelecom = NotificationCompat.CallStyle.forOngoingCall(
                    Person.Builder().setName(title).build(),
                    returnToCallTerminateIntent
                )

                // Replaces the CallStyle set above, so in Telecom mode only the stack-based
                // hang-up intent is used.
                notificationBuilder.setStyle(callStyleTelecom)
            }

            return notificationBuilder.build()
        }
    }
}
