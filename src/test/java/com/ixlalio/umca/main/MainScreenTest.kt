/*
 * Signs in and checks that the activity reached is a SwyxMainActivity, that the five tab labels
 * show, and that the first-run tour can be walked through to its end.
 */
package com.ixlalio.umca.main

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signedInUserSeesTheTabsAndTheFirstRunTour() {
        assertTrue(compose.signIn() is SwyxMainActivity)
        listOf("Contacts", "Recents", "Profile", "Messages", "Phone").forEach { assertTrue(it, compose.shows(it)) }
        compose.onNodeWithText("Take a short tour to see where to find the most important features.").assertIsDisplayed()
        // The buttons are clicked in this order, each expected to appear after the one before.
        // After "Let's go" the tour's intro text must be gone.
        listOf("Start", "Next", "Let's go").forEach { compose.onNodeWithText(it).performClick() }
        assertTrue(compose.gone("Take a short tour to see where to find the most important features."))
    }
}
