package com.ixlalio.umca.grid

import android.content.Intent
import com.galvevik.vera.grid.ConnectionManager.ConnState
import com.galvevik.vera.grid.GridService
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

/** GridService, once started, connects the grid again when the network is back after the server dropped the socket. */
@RunWith(RobolectricTestRunner::class)
class GridReconnectTest {
    @Before
    fun start() = AppHost.startStubs()

    @After
    fun stop() = AppHost.stopStubs()

    @Test
    fun gridServiceReconnectsAfterTheServerDropsTheSocket() {
        val grid = GridHost.connect()
        assertTrue(AppHost.waitFor { grid.isUserLoggedIn && GridHost.joined(GridServer.EVENT_BUS) })
        AppHost.app.startService(Intent(AppHost.app, GridService::class.java))
        AppHost.idle()
        GridServer.dropAll()
        assertTrue(AppHost.waitFor(30_000) { grid.connectionManager.connectionState == ConnState.DISCONNECTED })
        GridHost.networkLost()
        GridHost.networkBack()
        assertTrue(AppHost.waitFor(30_000) { grid.connectionManager.connectionState == ConnState.CONNECTED })
        assertEquals(listOf(GridHost.ANNA), GridServer.connectedUsers())
    }
}
