package com.ixlalio.umc.telecom_stable.service

import android.app.NotificationManager
import android.content.Context

import com.galvevik.vera.R
import com.ixlalio.umc.notification.NotificationConstants
import com.ixlalio.umc.notification.OnGoingCallNotificationBuilder
import com.ixlalio.umc.telecom_stable.model.TCallData
import com.ixlalio.umc.telecom_stable.model.TCallState

/**
 * Keeps the ongoing-call notification in step with the call state Telecom reports (answered, held,
 * resumed). It is the notification OnGoingCallNotificationService holds for a softphone call.
 */
internal class TCallNotificationManager(private val context: Context) {

    fun showOrUpdateCallNotification(callData: TCallData) {
        val content = if (callData.callState == TCallState.INACTIVE) context.getString(R.string.label_on_hold) else context.getString(R.string.main_activity_on_going_call)
        val notification = OnGoingCallNotificationBuilder.build(
            callData.attributes.displayName.toString(),
            content,
            callData.callId,
        )
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NotificationConstants.ID_ONGOING_CALL_NOTIFICATION, notification)
    }
}
