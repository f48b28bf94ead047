package com.ixlalio.umca.grid

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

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
