/*
 * Answers a ringing incoming call, then uses the in-call menu's add call to return to the main
 * activity, which puts the first call on hold. From there it dials a second contact on the
 * contacts tab. At the end the engine holds two calls, with the first still on hold.
 */
package com.ixlalio.umca.calls

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.main.shows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun addCallHoldsTheCallAndCallsTheContactPickedInTheContacts() {
        compose.signInForCalls()
        // ringIncoming returns the call's id, which every state check below uses.
        val cid = AmsipTask.ringIncoming("202", "Ben Carter")
        // Moves to the incoming-call screen that the ring starts.
        AppHost.followStartedActivity()
        compose.onNodeWithText("Answer").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "connected" })
        compose.onNodeWithText("Call actions").performClick()
        compose.onNodeWithText("Add call").performClick()
        assertTrue(AppHost.followStartedActivity() is SwyxMainActivity)
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "held" })
        compose.onAllNodes(hasText("Contacts")).onLast().performClick() // the new main screen's tab
        assertTrue(compose.shows("Clara Diaz"))
        // The phone icon inside that contact's row; onLast again picks the newest screen's node.
        compose.onAllNodes(hasContentDescription("Phone") and hasParent(hasText("Clara Diaz"))).onLast().performClick()
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().size == 2 && AmsipTask.callState(cid) == "held" })
        // The second active call is the new one, to the picked contact.
        assertTrue(AmsipTask.remote(AmsipTask.activeCalls()[1]).contains("203"))
    }
}
