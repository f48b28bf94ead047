package com.ixlalio.umca.push

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/** When Android refuses the foreground service (the app may not start one now), an INVITE push registers in a worker. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InviteWorkerPushTest.RefusedForegroundServices::class])
class InviteWorkerPushTest {
    /** Android's answer to a foreground service start while the app may not start one. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class RefusedForegroundServices : ShadowContextImpl() {
        @Implementation
        override fun startForegroundService(service: Intent): ComponentName =
            throw ForegroundServiceStartNotAllowedException("startForegroundService() not allowed")
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun invitePushStartsTheRegistrationWorkerWhenTheForegroundServiceIsRefused() {
        AppHost.app.applicationInfo.processName = AppHost.app.packageName // as Android names the main process
        compose.signIn()
        Push.deliver("type" to "INVITE", "serverId" to "1")
        val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        assertTrue(AppHost.waitFor { notifications.allNotifications.any { it.channelId == "softphone_register_call_channel_worker" } })
    }
}
