package com.ixlalio.umca.coligo

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.GridServer

class ColigoTimePlansTest : ColigoTest() {
    @Test
    fun aTimePlanOverrideIsSetFromTheSettings() {
        openMain()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Numbering plans").performClick()
        compose.onNodeWithText("Head office").performClick()
        compose.onNodeWithText("Nights and weekends").performClick()
        // single() throws unless the stub holds exactly one site.
        assertTrue(AppHost.waitFor { GridServer.state.sites.single().override == "Closed" })
    }
}
