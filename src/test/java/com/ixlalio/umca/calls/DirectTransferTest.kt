/*
 * Drives a blind transfer from start to end. A call from 202 rings in and is answered on screen.
 * Transfer, under the call actions, then opens the main activity on its contacts tab, and tapping
 * a contact's phone icon sends the call on. The test passes once no call remains and the last
 * refer target holds 203.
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
class DirectTransferTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aCallIsTransferredToTheContactPickedInTheContacts() {
        compose.signInForCalls()
        // cid identifies this one call in every later state query, so the waits below follow it
        // and no other.
        val cid = AmsipTask.ringIncoming("202", "Ben Carter")
        AppHost.followStartedActivity()
        compose.onNodeWithText("Answer").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "connected" })
        compose.onNodeWithText("Call actions").performClick()
        compose.onNodeWithText("Transfer").performClick()
        assertTrue(AppHost.followStartedActivity() is SwyxMainActivity) // on its contacts tab
        assertTrue(compose.shows("Clara Diaz"))
        // The phone icon is found through its parent's text, so only that contact's row counts.
        // onLast picks the final match when the name appears in more than one place on the tab.
        compose.onAllNodes(hasContentDescription("Phone") and hasParent(hasText("Clara Diaz"))).onLast().performClick()
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().isEmpty() })
        // The refer's target is checked by substring, so any URI that contains the number passes.
        assertTrue(AmsipTask.lastReferTo.contains("203"))
    }
}
