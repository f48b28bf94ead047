/*
 * Follows a call that begins with a Firebase push. An INVITE data message delivered to the
 * messaging service must make the softphone register again. A call that then rings posts the
 * incoming-call notification, and sending that notification's first action answers the call and
 * opens the in-call screen.
 */
package com.ixlalio.umca.calls

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beldanix.amsip.AmsipTask
import com.google.firebase.messaging.RemoteMessage
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umc.notification.NotificationsIncomingCallAndroid10Service
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.notifications.SwyxFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pushInviteRegistersAndTheCallIsAnsweredFromItsNotification() {
        compose.signInForCalls()
        // This counter is read before the push, so the wait below sees a registration caused by
        // the push and not the one left over from sign-in.
        val registers = AmsipTask.registers
        Robolectric.buildService(SwyxFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("fcm").addData("type", "INVITE").build())
        assertTrue(AppHost.waitFor { AmsipTask.registers > registers && AmsipTask.registered().isNotEmpty() })
        val cid = AmsipTask.ringIncoming("202", "Ben Carter")
        val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        assertTrue(AppHost.waitFor { notifications.getNotification(NotificationsIncomingCallAndroid10Service.ID_NOTIFICATION_VOIP) != null })
        val actions = notifications.getNotification(NotificationsIncomingCallAndroid10Service.ID_NOTIFICATION_VOIP).actions
        // The order matters as well as the titles: actions[0] is sent below as the answer, so
        // Answer must come first.
        assertEquals(listOf("Answer", "Decline"), actions.map { it.title.toString() })
        // Sending the action's PendingIntent is what a tap on the notification's button does. The
        // activity it starts is followed next.
        actions[0].actionIntent.send()
        assertTrue(AppHost.followStartedActivity() is UmcaInCallActivity)
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "connected" })
    }
}
