package com.ixlalio.umca.coligo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixlalio.umc.grid.compose.ui.activities.ColigoShomiChatActivity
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
class ColigoShomiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() = AppHost.startStubs()

    @After
    fun stopStubs() = AppHost.stopStubs()

    @Test
    fun aShomiMessageIsSentAndTheAnswerShows() {
        GridServer.state.user("anna")!!.settings["smart_mobile_app"] = "no" // smart-mobile builds chat only about a call
        ColigoSession.openMain(compose)
        compose.onNodeWithContentDescription("AI assistant").performClick()
        compose.onAllNodesWithText("AI assistant")[0].performClick() // the sheet's button
        assertTrue(AppHost.followStartedActivity() is ColigoShomiChatActivity)
        val input = hasSetTextAction() and hasText("Message")
        AppHost.waitFor { compose.onAllNodes(input).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(input).performTextInput("When is the delivery?")
        compose.onNodeWithContentDescription("Send").performClick()
        assertTrue(AppHost.waitFor {
            compose.onAllNodes(hasText("You asked: \"When is the delivery?\"", substring = true)).fetchSemanticsNodes().isNotEmpty()
        })
    }
}
