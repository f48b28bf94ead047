package com.ixlalio.umca.calls

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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
