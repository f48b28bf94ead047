package com.ixlalio.umca.coligo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

@RunWith(RobolectricTestRunner::class)
class ColigoProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() = AppHost.startStubs()

    @After
    fun stopStubs() = AppHost.stopStubs()

    @Test
    fun aReachStatusSetOnTheProfileReachesTheGrid() {
        ColigoSession.openMain(compose)
        compose.onNodeWithText("available").performClick()
        compose.onNodeWithText("meeting").performClick()
        compose.onNodeWithText("Save").performClick()
        val reach = GridServer.state.user("anna")!!.reach
        assertTrue(AppHost.waitFor { reach.overrides["status_override"] == "meeting" })
    }
}
