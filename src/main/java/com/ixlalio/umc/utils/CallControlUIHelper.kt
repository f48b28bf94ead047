/*
 * Turns call-control events from the default EventBus into shown or removed call notifications.
 * After initialize registers the object, each EventCallControlUI is handled on the main thread.
 * Its type picks the incoming-call or ongoing-call notification, and show picks whether to start
 * or stop it, while the log-off type removes both. The notifications are driven through services
 * and NotificationShower with the application context. When the system refuses to start a service,
 * the IllegalStateException is logged, not thrown.
 */
package com.ixlalio.umc.utils

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import com.galvevik.vera.R

import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umc.notification.NotificationConstants
import com.ixlalio.umc.notification.NotificationShower
import com.ixlalio.umc.notification.NotificationsIncomingCallAndroid10Service
import com.ixlalio.umc.notification.OnGoingCallNotificationService
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umca.App

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows and hides the call notifications that PhoneControls asks for through [EventCallControlUI]
 * events on the EventBus:
 * - "ccnni10": the incoming-call notification, posted by NotificationsIncomingCallAndroid10Service;
 * - "ccln": the ongoing-call notification;
 * - "cclogoff": sign-out, which removes both.
 */
object CallControlUIHelper {

    /**
     * These values are matched against EventCallControlUI.type in onMessageEvent. An event with
     * any other type is ignored.
     */
    const val TYPE_INCOMING_NOTIFICATION = "ccnni10"
    const val TYPE_LOCAL_NOTIFICATION = "ccln"
    const val TYPE_LOG_OFF = "cclogoff"

    /**
     * The sender sets type, show and, optionally, the GSM flag and call id. bodyMessage is set
     * afterwards and becomes the notification text; a null bodyMessage becomes an empty string.
     */
    class EventCallControlUI @JvmOverloads constructor(
        @JvmField val type: String,
        @JvmField val show: Boolean,
        @JvmField val isGSMCall: Boolean = false,
        @JvmField var callId: String? = null,
    ) {
        @JvmField
        var bodyMessage: String? = null

        /** Address of the caller's photo. */
        @JvmField
        var image: String? = null

        /**
         * bodyMessage and image are left out, so logging an event does not print the message text
         * or the photo address.
         */
        override fun toString(): String = "EventCallControlUI type=$type show=$show isGSMCall=$isGSMCall callId=$callId"
    }

    /** Starts listening; later calls do nothing. */
    @JvmStatic
    fun initialize() {
        // greenrobot EventBus throws when the same subscriber registers twice. The check makes
        // repeated calls harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Delivered on the main thread whatever thread posted the event, so the service and
     * notification calls below run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventCallControlUI) {
        Logger.d("RCV $event")
        // The application context is used so starting services and notifications does not depend
        // on an activity being alive.
        val context = App.appContext
        when (event.type) {
            TYPE_INCOMING_NOTIFICATION -> if (event.show) showIncomingCall(context, event) else hideIncomingCall(context)
            TYPE_LOCAL_NOTIFICATION -> if (event.show) showOngoingCall(context, event) else hideOngoingCall(context)
            // Log-off ignores show and always removes both notifications.
            TYPE_LOG_OFF -> {
                hideIncomingCall(context)
                hideOngoingCall(context)
            }
        }
    }

    private fun showIncomingCall(context: Context, event: EventCallControlUI) {
        // A null bodyMessage goes out as an empty message extra; callId is passed as it is, null
        // included.
        val intent = Intent(context, NotificationsIncomingCallAndroid10Service::class.java)
            .putExtra("message", event.bodyMessage ?: "")
            .putExtra("callId", event.callId)
        try {
            // startService throws IllegalStateException when the app may not start a background
            // service. The incoming-call notification is then simply not shown.
            context.startService(intent)
        } catch (e: IllegalStateException) {
            // Starting services is not allowed while the app is in the background without a
            // foreground service.
            Logger.e("Incoming call notification not started: ${e.message}")
        }
    }

    private fun hideIncomingCall(context: Context) {
        // The service is stopped and its notification id is also cancelled directly.
        context.stopService(Intent(context, NotificationsIncomingCallAndroid10Service::class.java))
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(NotificationsIncomingCallAndroid10Service.ID_NOTIFICATION_VOIP)
    }

    /**
     * A softphone call runs the foreground service that holds its notification (and keeps the
     * microphone while the app is in the background); a call on another device only gets the
     * notification.
     */
    private fun showOngoingCall(context: Context, event: EventCallControlUI) {
        // A GSM call gets only a persistent notification that opens UmcaInCallActivity, with
        // bodyMessage as both title and text. No service is started for it.
        if (event.isGSMCall) {
            NotificationShower.showNotificationChannelPersistent(
                event.callId ?: "",
                NotificationConstants.ID_ONGOING_CALL_NOTIFICATION,
                event.bodyMessage ?: "",
                event.bodyMessage ?: "",
                Intent(context, UmcaInCallActivity::class.java)
            )
            return
        }
        // The FOREGROUND_SERVICE action asks the service to come up in the foreground. The title
        // is the caller text, the content is the ongoing-call string, and the call id and
        // notification id go with it.
        val intent = Intent(context, OnGoingCallNotificationService::class.java)
            .setAction(OnGoingCallNotificationService.FOREGROUND_SERVICE)
            .putExtra(NotificationConstants.KEY_TITLE, event.bodyMessage ?: "")
            .putExtra(NotificationConstants.KEY_CONTENT, context.getString(R.string.main_activity_on_going_call))
            .putExtra(NotificationConstants.KEY_CALL_ID, event.callId ?: "")
            .putExtra(NotificationConstants.KEY_NOTIFICATION_ID, NotificationConstants.ID_ONGOING_CALL_NOTIFICATION)
        try {
            // A foreground start can be refused with an IllegalStateException. It is logged, and
            // the call goes on without the notification.
            context.startForegroundService(intent)
        } catch (e: IllegalStateException) {
            Logger.e("Ongoing call notification not started: ${e.message}")
        }
    }

    private fun hideOngoingCall(context: Context) {
        // The notification is removed before the stop request, so it is gone even when that
        // request cannot be delivered.
        NotificationShower.removeNotification(context, NotificationConstants.ID_ONGOING_CALL_NOTIFICATION)
        try {
            // Stopping is sent as a STOP_SERVICE action rather than stopService, so the service
            // handles its own shutdown.
            context.startService(
                Intent(context, OnGoingCallNotificationService::class.java).setAction(OnGoingCallNotificationService.STOP_SERVICE)
            )
        } catch (e: IllegalStateException) {
            Logger.e("Ongoing call notification not stopped: ${e.message}")
        }
    }
}
