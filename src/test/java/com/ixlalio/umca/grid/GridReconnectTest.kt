package com.ixlalio.umca.grid

import android.content.Intent
import com.galvevik.vera.grid.ConnectionManager.ConnState
import com.galvevik.vera.grid.GridService
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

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
