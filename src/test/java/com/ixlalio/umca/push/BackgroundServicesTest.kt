package com.ixlalio.umca.push

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.galvevik.vera.grid.ConnectionManager.ConnState
import com.galvevik.vera.grid.GridService
import com.ixlalio.umc.services.AppService
import com.ixlalio.umca.grid.GridHost
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
