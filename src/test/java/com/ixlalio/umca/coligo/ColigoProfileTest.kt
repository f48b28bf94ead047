package com.ixlalio.umca.coligo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
        // The reach object is fetched once, and the condition reads its overrides map again on
        // each pass of the looper.
        val reach = GridServer.state.user("anna")!!.reach
        assertTrue(AppHost.waitFor { reach.overrides["status_override"] == "meeting" })
    }
}

class ColigoForwardingTest : ColigoTest() {
    @Test
    fun anUnsetForwardReadsOffAndSoDoesOneTurnedOff() {
        startSplash()
        signIn("clara@example.test", "clara-pass")
        compose.onNodeWithText("Call forwarding").performClick()
        compose.onNodeWithText("Number").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("204")
        compose.onNodeWithText("Save").performClick()
        assertTrue(AppHost.waitFor { shown("David Evans (204)") })
        assertTrue(shown("Off") && !shown("Dr. Weber")) // the no-reply rule, never set
        compose.onNode(hasText("Off") and hasClickAction()).performClick()
        // Counts every node whose text contains "Off": two means both rules read Off, and the
        // forward's target name is gone.
        assertTrue(AppHost.waitFor { compose.onAllNodes(hasText("Off")).fetchSemanticsNodes().size == 2 && !shown("David Evans") })
    }
}
