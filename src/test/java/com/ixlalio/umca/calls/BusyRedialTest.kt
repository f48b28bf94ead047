/*
 * Dials an extension from the keypad and has the remote side reject the call. It then checks that
 * the failed-call screen's call again button places a new call.
 */
package com.ixlalio.umca.calls

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BusyRedialTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun busyCalleeShowsTheFailedCallWhichIsCalledAgain() {
        compose.signInForCalls()
        compose.onNodeWithText("Phone").performClick()
        // Each digit is a keypad button labelled with that digit.
        for (digit in "203") compose.onNodeWithText("$digit").performClick()
        compose.onNodeWithText("Call").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().size == 1 })
        assertTrue(AppHost.followStartedActivity() is UmcaInCallActivity)
        assertTrue(AmsipTask.hangUpFromRemote(AmsipTask.activeCalls()[0])) // 486 Busy Here
        compose.onNodeWithText("Call again").performClick()
        // Waits for one active call again after the retry.
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().size == 1 })
    }
}
