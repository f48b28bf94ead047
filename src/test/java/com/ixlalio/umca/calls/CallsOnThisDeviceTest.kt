package com.ixlalio.umca.calls

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GridServer

@RunWith(RobolectricTestRunner::class)
class CallsOnThisDeviceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun callsOnThisDeviceOffUnregistersAndTurnOnRegistersAgain() {
        compose.signInForCalls()
        compose.onAllNodesWithText("Profile").onLast().performClick() // the tab, under the contacts header
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNode(isToggleable()).performClick()
        assertTrue(AppHost.waitFor { AmsipTask.registered().isEmpty() })
        assertTrue(AppHost.waitFor { compose.onAllNodesWithText("Turn on").fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithText("Turn on").performClick()
        assertTrue(AppHost.waitFor { AmsipTask.registered().isNotEmpty() })
    }
}

/**
 * A "smart mobile app" tenant: a call goes to the phone's own dialer only, though the softphone registered at the
 * sign-in, before the grid's settings came. Its own class (its own process).
 */
@RunWith(RobolectricTestRunner::class)
class SmartMobileDialerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aCallOpensThePhonesDialerAndPlacesNoVoipCall() {
        GridServer.state.user("anna")!!.settings["smart_mobile_app"] = "yes"
        compose.signIn()
        assertTrue(AppHost.waitFor { FlavorHelper.isSmartMobileApp() }) // the grid's settings
        compose.onNodeWithText("Phone").performClick()
        for (digit in "202") compose.onNodeWithText("$digit").performClick()
        compose.onNodeWithText("Call").performClick()
        AppHost.idle()
        assertEquals(0, AmsipTask.activeCalls().size) // no INVITE
        assertEquals("tel:202", shadowOf(AppHost.app).nextStartedActivity?.dataString) // the dialer, started last
    }
}
