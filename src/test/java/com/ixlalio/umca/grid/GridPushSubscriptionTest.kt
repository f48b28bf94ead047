package com.ixlalio.umca.grid

import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

/** Once connected, the app subscribes its push services at the grid with the device's push token. */
@RunWith(RobolectricTestRunner::class)
class GridPushSubscriptionTest {
    @Before
    fun start() = AppHost.startStubs()

    @After
    fun stop() = AppHost.stopStubs()

    @Test
    fun pushSubscriptionReachesTheServerWithTheAppsToken() {
        GridHost.fcmToken("fcm-anna-1")
        GridHost.connect()
        assertTrue(AppHost.waitFor {
            GridServer.subscriptions().any { it.user == GridHost.ANNA && it.service == "call" && it.token == "fcm-anna-1" }
        })
    }
}
