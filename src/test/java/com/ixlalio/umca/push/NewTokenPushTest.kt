package com.ixlalio.umca.push

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.galvevik.vera.grid.ConnectionManager.ConnState
import com.galvevik.vera.grid.GridProvider
import com.ixlalio.umca.grid.GridHost
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

/** A new push token re-subscribes the grid's push services with it. */
@RunWith(RobolectricTestRunner::class)
class NewTokenPushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun newTokenReachesTheGridAsSubscriptions() {
        compose.signIn()
        val grid = GridProvider.INSTANCE.obtain(AppHost.app)
        assertTrue(AppHost.waitFor(30_000) { grid.connectionManager.connectionState == ConnState.CONNECTED && GridHost.joined(GridServer.NOTIFICATION) })
        GridHost.fcmToken("fcm-anna-2")
        Push.newToken("fcm-anna-2")
        assertTrue(AppHost.waitFor {
            GridServer.subscriptions().filter { it.user == GridHost.ANNA && it.token == "fcm-anna-2" }.map { it.service }.toSet() == setOf("call", "chat", "alert")
        })
    }
}
