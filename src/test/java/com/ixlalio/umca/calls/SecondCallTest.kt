/*
 * Walks two calls through one in-call screen. The first call is answered, and the second is taken
 * with Hold and answer. Swap flips which call is held. Merge followed by Transfer then joins the
 * two callers and leaves both calls, so no active call remains.
 */
package com.ixlalio.umca.calls

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecondCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun secondCallIsAnsweredSwappedAndBothAreConnectedByAnAttendedTransfer() {
        compose.signInForCalls()
        val first = AmsipTask.ringIncoming("202", "Ben Carter")
        AppHost.followStartedActivity()
        compose.onNodeWithText("Answer").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.callState(first) == "connected" })
        val second = AmsipTask.ringIncoming("203", "Clara Diaz")
        compose.onNodeWithText("Hold and answer").performClick()
        // Both states are checked in one condition, so the wait ends only when the hold and the
        // answer have both taken effect.
        assertTrue(AppHost.waitFor { AmsipTask.callState(first) == "held" && AmsipTask.callState(second) == "connected" })
        compose.onNodeWithText("Swap").performClick()
        // After Swap the states must be the exact reverse of the ones above.
        assertTrue(AppHost.waitFor { AmsipTask.callState(first) == "connected" && AmsipTask.callState(second) == "held" })
        compose.onNodeWithText("Merge").performClick()
        compose.onNodeWithText("Transfer").performClick() // "Connect and leave"
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().isEmpty() })
    }
}
