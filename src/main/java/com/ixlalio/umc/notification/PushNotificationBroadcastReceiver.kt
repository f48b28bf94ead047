/*
 * Receives push broadcasts and turns them into notifications through the app's notification
 * helper. The service extra selects the kind: "chat" posts a chat notification, and "alert" posts
 * a missed-call notification from the parcelable payload. Any other value is ignored.
 */
package com.ixlalio.umc.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ixlalio.umca.App

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PushNotificationBroadcastReceiver : BroadcastReceiver() {


    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra(PUSH_NOTIFICATION_SERVICE)) {
            "chat" -> {
                generateChatNotification(intent.getParcelableExtra(PUSH_NOTIFICATION_EXTRA))
            }
            "alert" -> {
                generateMissedCallNotification(intent.getParcelableExtra(PUSH_NOTIFICATION_EXTRA))
            }
        }
    }


    companion object {
        const val PUSH_NOTIFICATION_INTENT = "com.ixlalio.umc.push_notification_intent"
        const val PUSH_NOTIFICATION_SERVICE = "com.ixlalio.umc.push_notification_service"
        const val PUSH_NOTIFICATION_EXTRA = "com.ixlalio.umc.push_notification_extra"
    }


    /**
     * Passes the model through unchanged, including null.
     */
    private fun generateChatNotification(chatModel: PushNotificationChatModel?) {
        App.obtainNotificationHelper(App.appContext)
            .postChatNotification(chatModel)
    }

    private fun generateCallNotification() {
        App.obtainNotificationHelper(App.appContext)
            .postCallNotification()
    }

    private fun generateMissedCallNotification(model: CallNotificationData?) {
        val notificationHelper = App.obtainNotificationHelper(App.appContext)
        // A null payload posts nothing.
        model?.let {
            // The post runs later on the main thread, in a new scope that is not cancelled when
            // onReceive returns.
            CoroutineScope(Dispatchers.Main).launch {
                notificationHelper.postMissedCallNotificationWithCallBack(model)
            }
        }

    }
}
