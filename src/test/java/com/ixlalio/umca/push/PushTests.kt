package com.ixlalio.umca.push

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.galvevik.vera.grid.ConnectionManager.ConnState
import com.galvevik.vera.grid.GridService
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.gson.JsonParser
import com.ixlalio.umc.calls.DeviceProperties
import com.ixlalio.umc.notification.PushNotificationBroadcastReceiver
import com.ixlalio.umc.services.AppService
import com.ixlalio.umca.grid.GridHost
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import java.util.UUID
import org.junit.Assert.assertEquals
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
import stubs.GridServer

/** Firebase push messages as Google Play services hand them to the app: through the Firebase SDK's broadcast processor. */
object Push {
    /** A high-priority data message with [data], as its receiver hands it on (which starts the app's messaging service). */
    fun deliver(vararg data: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(AppHost.app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("google.message_id", UUID.randomUUID().toString())
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        FcmBroadcastProcessor(AppHost.app).process(intent)
    }

    /** Firebase's news that the device got a new push token. */
    fun newToken(token: String) {
        FcmBroadcastProcessor(AppHost.app).process(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))
    }
}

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

    @Test
    fun theWorkersPreparingNotificationGoesWhenTheRegistrationEnds() {
        AppHost.app.applicationInfo.processName = AppHost.app.packageName
        compose.signIn()
        Push.deliver("type" to "INVITE", "serverId" to "1")
        val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        assertTrue(AppHost.waitFor { notifications.allNotifications.any { it.channelId == "softphone_register_call_channel_worker" } })
        assertTrue(AppHost.waitFor(30_000) { notifications.allNotifications.none { it.channelId == "softphone_register_call_channel_worker" } })
    }
}

/** A chat push posts a chat notification with the sender as title and the message as text. */
@RunWith(RobolectricTestRunner::class)
class ChatPushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun chatPushPostsANotificationWithTheSenderAndText() {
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

/** A new push token re-subscribes the grid's push services with it. */
@RunWith(RobolectricTestRunner::class)
class NewTokenPushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun newTokenReachesTheGridAsSubscriptions() {
        GridHost.signedIn(compose)
        assertTrue(AppHost.waitFor { GridHost.joined(GridServer.NOTIFICATION) })
        GridHost.fcmToken("fcm-anna-2")
        Push.newToken("fcm-anna-2")
        assertTrue(AppHost.waitFor {
            GridServer.subscriptions().filter { it.user == GridHost.ANNA && it.token == "fcm-anna-2" }.map { it.service }.toSet() == setOf("call", "chat", "alert")
        })
    }
}

/** The device description carries the push token Firebase handed the app. */
@RunWith(RobolectricTestRunner::class)
class DevicePropertiesPushTokenTest {
    @Test
    fun deviceJsonCarriesTheNewPushToken() {
        Push.newToken("fcm-anna-2")
        assertTrue(AppHost.waitFor { PreferencesManagerImpl(AppHost.app).pnToken == "fcm-anna-2" })
        val json = JsonParser.parseString(DeviceProperties().getAsJson(AppHost.app)).asJsonObject
        assertEquals("fcm-anna-2", json["firebaseToken"].asString)
    }
}

/** The app's start brings up GridService and AppService through InitializationService; they handle a network change. */
@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun initializationServiceBringsUpGridAndAppServiceWhichHandleANetworkChange() {
        val grid = GridHost.signedIn(compose)
        AppHost.launch()
        val started = mutableListOf<String?>()
        assertTrue(AppHost.waitFor {
            generateSequence { shadowOf(AppHost.app).nextStartedService }.forEach { started += it.component?.className }
            started.containsAll(listOf(GridService::class.java.name, AppService::class.java.name))
        })
        GridHost.networkBack() // as Android reports the current network to callbacks that register
        GridHost.networkLost()
        assertTrue(AppHost.waitFor(30_000) { grid.connectionManager.connectionState == ConnState.DISCONNECTED })
        GridHost.networkBack()
        assertTrue(AppHost.waitFor(30_000) { grid.connectionManager.connectionState == ConnState.CONNECTED })
    }
}
