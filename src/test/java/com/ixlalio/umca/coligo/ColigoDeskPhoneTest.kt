/*
 * Checks that the app can control calls on the user's desk phone. GridServer places and answers
 * calls on the user's line, and the app shows an Ongoing call alert on Recents. From the alert,
 * the in-call screen either holds one call, or merges two and transfers them away. Results are
 * read from the server's call legs, found by owner.
 */
package com.ixlalio.umca.coligo

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.GridServer

class ColigoDeskPhoneTest : ColigoTest() {
    @Test
    fun aDeskPhoneCallIsHeldThroughTheAlerter() {
        openMain()
        compose.onNodeWithText("Recents").performClick()
        val anna = GridServer.state.user("anna")!!
        GridServer.answerCall(GridServer.placeCall(GridServer.state.user("ben")!!.id, anna.id)) // rung and taken on anna's desk phone
        assertTrue(AppHost.waitFor { shown("Ongoing call") })
        compose.onNodeWithText("Ongoing call").performClick()
        assertTrue(AppHost.followStartedActivity() is UmcaInCallActivity)
        AppHost.waitFor { shown("Hold") }
        compose.onNodeWithText("Hold").performClick()
        // The user's leg is looked up after the click, and its state must turn to held.
        val leg = GridServer.state.legs.values.first { it.owner == anna.id }
        assertTrue(AppHost.waitFor { leg.state == "held" })
    }
}

class ColigoDeskPhoneMergeTest : ColigoTest() {
    @Test
    fun twoDeskPhoneCallsAreMergedThroughTheAlerter() {
        openMain()
        compose.onNodeWithText("Recents").performClick()
        val anna = GridServer.state.user("anna")!!
        // Two callers ring and are answered in turn, so the user holds two legs.
        for (caller in listOf("ben", "clara")) GridServer.answerCall(GridServer.placeCall(GridServer.state.user(caller)!!.id, anna.id))
        assertTrue(AppHost.waitFor { shown("Ongoing call") })
        // Index 0 takes the first alert when more than one shows.
        compose.onAllNodesWithText("Ongoing call")[0].performClick()
        val inCall = AppHost.followStartedActivity()!!
        assertTrue(inCall is UmcaInCallActivity)
        AppHost.waitFor { shown("Merge") }
        compose.onNodeWithText("Merge").performClick()
        compose.onNodeWithText("Transfer").performClick()
        assertTrue(AppHost.waitFor { GridServer.state.legs.values.none { it.owner == anna.id } }) // Ben and Clara talk on
        // Counts the recents rows whose text includes both the name and Incoming call.
        fun incoming(name: String) = compose.onAllNodes(hasText(name) and hasText("Incoming call")).fetchSemanticsNodes().size
        assertTrue(AppHost.waitFor { incoming("Ben Carter") == 2 && incoming("Clara Diaz") == 1 }) // both calls join the seeded one with Ben
        // The in-call screen must finish, and the alert must go once no leg remains.
        assertTrue(AppHost.waitFor { inCall.isFinishing && !shown("Ongoing call") })
    }
}
