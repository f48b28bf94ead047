package com.ixlalio.umca.grid

import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galvevik.vera.grid.ConnectionManager.ConnState
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.GridService
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.GridServer

/** The host's side of the grid jobs: the device's network and what Google Play services hand the app. */
object GridHost {
    const val ANNA = "5a1e0001-0000-4000-8000-000000000001"

    private val connectivity get() = AppHost.app.getSystemService(ConnectivityManager::class.java)

    /** The network goes away: the system calls every registered network callback. */
    fun networkLost() = connectivity.activeNetwork!!.let { network -> shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) } }

    /** The network is back. */
    fun networkBack() = connectivity.activeNetwork!!.let { network -> shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) } }

    /**
     * A push token as Google Play services hand it to Firebase: stored where FirebaseMessaging.getToken() reads it
     * (the SDK's token store for the app's sender id and version), so that getToken() answers it offline.
     */
    fun fcmToken(token: String) {
        val app = AppHost.app
        // The SDK keeps its token store in a static field: its own test hook drops the one of an earlier test's app.
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        @Suppress("DEPRECATION") val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|1234567890|*",
            """{"token":"$token","appVersion":"$version","timestamp":${System.currentTimeMillis()}}""").commit()
    }

    /** Whether anna's socket joined [topic] at the grid stand-in. */
    fun joined(topic: String) = GridServer.received(topic, "phx_join").any { it.user == ANNA }

    /** Anna signed in through the login screen; returns the app's grid once its connection is up. */
    fun signedIn(compose: ComposeTestRule): Grid {
        compose.signIn()
        val grid = GridProvider.INSTANCE.obtain(AppHost.app)
        check(AppHost.waitFor(30_000) { grid.connectionManager.connectionState == ConnState.CONNECTED }) { "grid not connected" }
        return grid
    }
}

/** After sign-in the app's grid connection reaches CONNECTED with the stepping stone's token and joins its channels. */
@RunWith(RobolectricTestRunner::class)
class GridConnectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun steppingStoneTokenConnectsTheGridAndJoinsItsChannels() {
        GridHost.signedIn(compose)
        assertEquals(listOf(GridHost.ANNA), GridServer.connectedUsers())
        assertTrue(AppHost.waitFor {
            listOf(GridServer.ROSTER, GridServer.MANAGE, GridServer.NOTIFICATION, GridServer.PRESENCE).all(GridHost::joined)
        })
    }
}

/** Once connected, the app subscribes its push services at the grid with the device's push token. */
@RunWith(RobolectricTestRunner::class)
class GridPushSubscriptionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pushSubscriptionReachesTheServerWithTheAppsToken() {
        GridHost.fcmToken("fcm-anna-1")
        GridHost.signedIn(compose)
        assertTrue(AppHost.waitFor {
            GridServer.subscriptions().any { it.user == GridHost.ANNA && it.service == "call" && it.token == "fcm-anna-1" }
        })
    }
}

/** GridService, once started, connects the grid again when the network is back after the server dropped the socket. */
@RunWith(RobolectricTestRunner::class)
class GridReconnectTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun gridServiceReconnectsAfterTheServerDropsTheSocket() {
        val grid = GridHost.signedIn(compose)
        assertTrue(AppHost.waitFor { grid.isUserLoggedIn && GridHost.joined(GridServer.EVENT_BUS) })
        AppHost.app.startService(Intent(AppHost.app, GridService::class.java))
        AppHost.idle()
        GridServer.dropAll()
        // A dropped socket shows at the app's next heartbeat (every 25 s), as with a lost network.
        assertTrue(AppHost.waitFor(60_000) { grid.connectionManager.connectionState == ConnState.DISCONNECTED })
        GridHost.networkLost()
        GridHost.networkBack()
        assertTrue(AppHost.waitFor(30_000) { grid.connectionManager.connectionState == ConnState.CONNECTED })
        assertEquals(listOf(GridHost.ANNA), GridServer.connectedUsers())
    }
}

/** The screens' base activity tells its screen when the network is gone, and broadcasts an interrupted permission request as not granted. */
@RunWith(RobolectricTestRunner::class)
class GridActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun mainScreenIsToldWhenTheNetworkIsGone() {
        compose.signIn()
        GridHost.networkLost()
        assertTrue(AppHost.waitFor { ShadowLog.getLogsForTag("SwyxMainActivity").any { it.msg == "onNetworkDisconnected()" } })
    }

    @Test
    fun interruptedPermissionRequestIsReportedAsNotGranted() {
        AppHost.launch()
        val login = AppHost.followStartedActivity()!!
        compose.onNodeWithText("Continue").performClick()
        val asked = shadowOf(login).lastRequestedPermission
        // Android answers a request that was interrupted with no permissions and no results.
        login.onRequestPermissionsResult(asked.requestCode, arrayOf(), IntArray(0), 0)
        val result = shadowOf(AppHost.app).broadcastIntents.last { it.action == AppCompatGridActivity.BROADCAST_REQUEST_RESULT_ACTION }
        assertFalse(result.getBooleanExtra(AppCompatGridActivity.BROADCAST_REQUEST_RESULT_SUCCESS, true))
    }
}
