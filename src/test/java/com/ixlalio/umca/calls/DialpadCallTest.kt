/*
 * Two tests dial an extension from the keypad and have the remote side answer. The first goes
 * through the in-call controls and checks each one on the engine side: mute, hold and resume, a
 * DTMF digit, then hang up. The second listens to the softphone's events and checks the local
 * audio direction after the answer and after a hold.
 */
package com.ixlalio.umca.calls

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.beldanix.amsip.AudioInput
import com.galvevik.vera.softphone.amsip.Softphone
import com.galvevik.vera.softphone.amsip.SoftphoneConstants
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity
import com.ixlalio.umca.host.AppHost
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialpadCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun dialledColleagueRingsAnswersAndHangsUp() {
        compose.signInForCalls()
        compose.onNodeWithText("Phone").performClick()
        for (digit in "202") compose.onNodeWithText("$digit").performClick()
        compose.onNodeWithText("Call").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().size == 1 })
        val cid = AmsipTask.activeCalls()[0]
        // A dialled call stays ringing until the remote side answers.
        assertEquals("ringing", AmsipTask.callState(cid))
        assertTrue(AmsipTask.answerFromRemote(cid))
        // Answering starts the in-call activity, which is followed here so its controls are on
        // screen.
        val inCall = AppHost.followStartedActivity()
        assertTrue(inCall is UmcaInCallActivity)
        compose.onNodeWithText("Mute").performClick()
        assertTrue(AppHost.waitFor { AudioInput.muted }) // the engine's microphone
        compose.onNodeWithText("Hold").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "held" })
        // Hold toggles, so the second press resumes the call.
        compose.onNodeWithText("Hold").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "connected" })
        compose.onNodeWithText("Keypad").performClick()
        // The in-call keypad's digit, told apart from the dialpad's by an ancestor that also holds
        // the hang-up button. The unmerged tree lets the digit's own text node match.
        compose.onNode(hasText("5") and hasAnyAncestor(hasAnyDescendant(hasText("Hang up"))), useUnmergedTree = true).performClick()
        assertTrue(AppHost.waitFor { AmsipTask.dtmfSent(cid) == "5" })
        compose.onNodeWithText("Hang up").performClick()
        // The activity must also be finishing, not only the call ended.
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().isEmpty() && inCall!!.isFinishing })
    }
}

/** The local audio direction the softphone reports for a dialled call, answered and then held (its own class, its own process). */
@RunWith(RobolectricTestRunner::class)
class HeldCallDirectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun anAnsweredCallSendsAndReceivesAndAHeldOneOnlySends() {
        compose.signInForCalls()
        // Starts at NONE, so the waits below pass only after a direction change has arrived. It is
        // atomic because the listener and the test share it.
        val local = AtomicInteger(SoftphoneConstants.CALL_RTP_DIRECTION_NONE) // as the softphone reports its changes
        // Registers another listener that keeps only the last known local audio direction from
        // direction-change events.
        Softphone.getInstance({
            if (it.typeEvent == SoftphoneConstants.CALL_STATE_RTP_DIRECTIONCHANGE) local.set(it.RTP_Direction_Audio_Local_lastKnow)
        }, false)
        compose.onNodeWithText("Phone").performClick()
        for (digit in "202") compose.onNodeWithText("$digit").performClick()
        compose.onNodeWithText("Call").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().size == 1 })
        assertTrue(AmsipTask.answerFromRemote(AmsipTask.activeCalls()[0]))
        AppHost.followStartedActivity()
        assertTrue(AppHost.waitFor { local.get() == SoftphoneConstants.CALL_RTP_DIRECTION_SENDRECV })
        compose.onNodeWithText("Hold").performClick()
        // If the wait fails, the message shows the last direction seen.
        assertTrue("local direction $local", AppHost.waitFor { local.get() == SoftphoneConstants.CALL_RTP_DIRECTION_SEND })
    }
}
