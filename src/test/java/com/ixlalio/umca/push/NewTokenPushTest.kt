package com.ixlalio.umca.push

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umca.grid.GridHost
import com.ixlalio.umca.host.AppHost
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
        GridHost.signedIn(compose)
        assertTrue(AppHost.waitFor { GridHost.joined(GridServer.NOTIFICATION) })
        GridHost.fcmToken("fcm-anna-2")
        Push.newToken("fcm-anna-2")
        assertTrue(AppHost.waitFor {
            GridServer.subscriptions().filter { it.user == GridHost.ANNA && it.token == "fcm-anna-2" }.map { it.service }.toSet() == setOf("call", "chat", "alert")
        })
    }
}
