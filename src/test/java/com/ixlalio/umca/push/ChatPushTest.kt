package com.ixlalio.umca.push

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umc.notification.PushNotificationBroadcastReceiver
import com.ixlalio.umca.grid.GridHost
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GridServer

/** A chat push posts a chat notification with the sender as title and the message as text. */
@RunWith(RobolectricTestRunner::class)
class ChatPushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun chatPushPostsANotificationWithTheSenderAndText() {
        GridServer.state.users[GridHost.ANNA]!!.settings["smart_mobile_app"] = "no" // a tenant with chat (smart mobile apps have none)
        GridHost.signedIn(compose)
        AppHost.launch() // the signed-in user opens the app again: its start brings up the background services
        assertTrue(AppHost.waitFor { shadowOf(AppHost.app).registeredReceivers.any { it.broadcastReceiver is PushNotificationBroadcastReceiver } })
        val ben = "5a1e0001-0000-4000-8000-000000000002"
        Push.deliver("body" to """{"service":"chat","meeting_id":"7c0a0001-0000-4000-8000-000000000001","from":"$ben",
            "content":{"type":"message","data":{"local_id":"l-1","message_type":"text","message_data":{"text":"Lunch at noon?"}}}}""")
        val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        assertTrue(AppHost.waitFor(30_000) { notifications.allNotifications.any {
            it.extras.getString(Notification.EXTRA_TITLE) == "Ben Carter" && it.extras.getString(Notification.EXTRA_TEXT) == "Lunch at noon?"
        } })
    }
}
