package com.ixlalio.umca.main

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactDetailsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun contactDetailsShowTheContactAndTheirCalls() {
        compose.signIn()
        compose.onNodeWithText("Contacts").performClick()
        assertTrue(compose.shows("David Evans"))
        compose.onAllNodes(hasText("David Evans") and hasClickAction())[0].performClick()
        // The contact's numbers from the server and their calls and voice messages from the journal
        assertTrue(compose.shows("+4930555204") && compose.shows("+49170000204"))
        assertTrue(compose.shows("Incoming call") && compose.shows("Voicemail"))
    }
}
