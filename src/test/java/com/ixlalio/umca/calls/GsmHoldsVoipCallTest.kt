/*
 * Checks that a cellular call going off-hook puts the connected app call on hold. After the 204
 * call is answered, the Robolectric shadow of TelephonyManager is switched to CALL_STATE_OFFHOOK,
 * as when a GSM call is taken, and the app call's state must turn to held.
 */
package com.ixlalio.umca.calls

import android.telephony.TelephonyManager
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GsmHoldsVoipCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun answeredGsmCallHoldsTheVoipCall() {
        compose.signInForCalls()
        val cid = AmsipTask.ringIncoming("204", "David Evans")
        AppHost.followStartedActivity()
        compose.onNodeWithText("Answer").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "connected" })
        // Only the system's call state changes here, and no app UI is touched, so the hold must
        // come from the app reacting to the telephony state.
        shadowOf(AppHost.app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertTrue(AppHost.waitFor { AmsipTask.callState(cid) == "held" })
    }
}
