/*
 * Opens a colleague from the contacts list, waits for the details to show a number and taps the
 * first clickable phone entry. The engine must then hold one active call whose remote party
 * contains the colleague's extension.
 */
package com.ixlalio.umca.calls

import androidx.compose.ui.test.hasClickAction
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
class ContactCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun contactDetailsCallTheColleague() {
        compose.signInForCalls()
        compose.onNodeWithText("Contacts").performClick()
        assertTrue(compose.shows("David Evans"))
        // Only clickable nodes, since the name may also appear as plain text; the first one is the
        // list row.
        compose.onAllNodes(hasText("David Evans") and hasClickAction())[0].performClick()
        assertTrue(compose.shows("+4930555204"))
        // The first clickable phone entry in the details.
        compose.onAllNodes(hasText("Phone") and hasClickAction())[0].performClick()
        assertTrue(AppHost.waitFor { AmsipTask.activeCalls().size == 1 })
        assertTrue(AmsipTask.remote(AmsipTask.activeCalls()[0]).contains("204"))
    }
}
