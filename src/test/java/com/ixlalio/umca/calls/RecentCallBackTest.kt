/*
 * Checks calling back from the Recents tab. The seeded history must show a call from the 202
 * caller, and tapping the phone icon in that row must start exactly one outgoing call whose remote
 * party contains 202.
 */
package com.ixlalio.umca.calls

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.main.shows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentCallBackTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aRecentIncomingCallIsCalledBack() {
        compose.signInForCalls()
        compose.onNodeWithText("Recents").performClick()
        assertTrue(compose.shows("Ben Carter"))
        // onNode, unlike onAllNodes, fails if more than one phone icon matches, so the recents
        // list must show this caller only once.
        compose.onNode(hasContentDescription("Phone") and hasParent(hasText("Ben Carter"))).performClick()
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().size == 1 })
        assertTrue(AmsipTask.remote(AmsipTask.activeCalls()[0]).contains("202"))
    }
}
