package com.ixlalio.umca.grid

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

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
