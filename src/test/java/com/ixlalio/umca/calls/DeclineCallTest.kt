/*
 * Rings an incoming call and waits for the incoming-call notification. It then fires the
 * notification's second action and checks that the call ends and the notification is removed.
 */
package com.ixlalio.umca.calls

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umc.notification.NotificationsIncomingCallAndroid10Service
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeclineCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun incomingCallDeclinedFromItsNotificationEndsAndTheNotificationGoes() {
        compose.signInForCalls()
        val cid = AmsipTask.ringIncoming("202", "Ben Carter")
        val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        // The notification is posted under this fixed id, so it can be looked up directly.
        val id = NotificationsIncomingCallAndroid10Service.ID_NOTIFICATION_VOIP
        assertTrue(AppHost.waitFor { notifications.getNotification(id) != null })
        notifications.getNotification(id).actions[1].actionIntent.send() // Decline
        // Follows every activity the decline starts, so none is left pending before the final
        // check.
        while (AppHost.followStartedActivity() != null) Unit
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == null && notifications.getNotification(id) == null })
    }
}
