package com.ixlalio.umca.coligo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixlalio.umc.grid.compose.ui.activities.ColigoShomiChatActivity
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.GridServer

class ColigoShomiTest : ColigoTest() {
    @Test
    fun aShomiMessageIsSentAndTheAnswerShows() {
        openMain()
        compose.onNodeWithContentDescription("AI assistant").performClick()
        compose.onAllNodesWithText("AI assistant")[0].performClick() // the sheet's button
        assertTrue(AppHost.followStartedActivity() is ColigoShomiChatActivity)
        val input = hasSetTextAction() and hasText("Message")
        // This result is not asserted; if the field never shows, the following onNode call fails
        // instead.
        AppHost.waitFor { shown(input) }
        compose.onNode(input).performTextInput("When is the delivery?")
        compose.onNodeWithContentDescription("Send").performClick()
        assertTrue(AppHost.waitFor { shown("You asked: \"When is the delivery?\"") })
    }
}

class ColigoShomiLeaveTest : ColigoTest() {
    @Test
    fun closingTheShomiChatLeavesItsChannel() {
        openMain()
        compose.onNodeWithContentDescription("AI assistant").performClick()
        compose.onAllNodesWithText("AI assistant")[0].performClick()
        AppHost.idle()
        // Built from the queued intent rather than through followStartedActivity, so the test
        // keeps the controller that later pauses, stops and destroys the chat.
        val chat = Robolectric.buildActivity(ColigoShomiChatActivity::class.java, shadowOf(AppHost.app).nextStartedActivity).setup()
        val input = hasSetTextAction() and hasText("Message")
        AppHost.waitFor { shown(input) }
        compose.onNode(input).performTextInput("When is the delivery?")
        compose.onNodeWithContentDescription("Send").performClick()
        assertTrue(AppHost.waitFor { shown("You asked: \"When is the delivery?\"") })
        chat.pause().stop().destroy() // the user closes the chat
        assertTrue(AppHost.waitFor { GridServer.received(GridServer.DIALOX, "phx_leave").isNotEmpty() })
    }
}
