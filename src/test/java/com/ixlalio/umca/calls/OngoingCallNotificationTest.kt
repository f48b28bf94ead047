/*
 * Checks that a call answered in the in-call screen can be hung up from the ongoing-call
 * notification. Once the 203 call connects, the notification is looked up by its constant id. Its
 * hang-up PendingIntent, held in the EXTRA_HANG_UP_INTENT extra of a call-style notification, is
 * sent, and the call must then vanish.
 */
package com.ixlalio.umca.calls

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umc.notification.NotificationConstants
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OngoingCallNotificationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun callAnsweredOnTheScreenIsEndedFromTheOngoingCallNotification() {
        compose.signInForCalls()
        val cid = AmsipTask.ringIncoming("203", "Clara Diaz")
        assertTrue(AppHost.followStartedActivity() is UmcaInCallActivity)
        compose.onNodeWithText("Answer").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "connected" })
        val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        assertTrue(AppHost.waitFor { notifications.getNotification(NotificationConstants.ID_ONGOING_CALL_NOTIFICATION) != null })
        val ongoing = notifications.getNotification(NotificationConstants.ID_ONGOING_CALL_NOTIFICATION)
        // The !! fails the test at once if the notification carries no hang-up intent in its
        // extras.
        ongoing.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!.send()
        AppHost.followStartedActivity()
        // A null state is the check that the call is gone entirely. Being held or in any other
        // named state does not pass.
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == null })
    }
}
