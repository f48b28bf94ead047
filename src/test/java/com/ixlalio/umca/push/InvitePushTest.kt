package com.ixlalio.umca.push

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An INVITE push starts the softphone registration in its foreground service. */
@RunWith(RobolectricTestRunner::class)
class InvitePushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun invitePushStartsTheRegistrationInTheForegroundService() {
        compose.signIn()
        Push.deliver("type" to "INVITE", "serverId" to "1")
        val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        assertTrue(AppHost.waitFor { notifications.allNotifications.any { it.channelId == "softphone_register_call_channel" } })
    }
}
