package com.ixlalio.umca.coligo

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.GridServer

class ColigoProfileTest : ColigoTest() {
    @Test
    fun aReachStatusSetOnTheProfileReachesTheGrid() {
        openMain()
        compose.onNodeWithText("available").performClick()
        compose.onNodeWithText("meeting").performClick()
        compose.onNodeWithText("Save").performClick()
        val reach = GridServer.state.user("anna")!!.reach
        assertTrue(AppHost.waitFor { reach.overrides["status_override"] == "meeting" })
    }
}
