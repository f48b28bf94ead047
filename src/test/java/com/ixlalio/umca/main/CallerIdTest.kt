/*
 * Chooses the hidden caller ID in the profile. Checks that the choice shows in the profile, is
 * held by SwyxCallerIdRepository, and is named the same way on the dialpad.
 */
package com.ixlalio.umca.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallerIdTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aCallerIdChosenInTheProfileIsTheOneCallsUse() {
        compose.signIn()
        compose.onNodeWithText("Caller ID").performClick()
        // The user's numbers from the server, and hiding the number
        assertTrue(compose.shows("+4930555201 (201)"))
        compose.onNodeWithText("Hidden").performClick()
        compose.onNodeWithText("OK").performClick()
        // The choice has to reach both the screen and the repository that calls read it from.
        assertTrue(compose.shows("Hidden") && SwyxCallerIdRepository.isHidden())
        // The dialpad names it the same way
        compose.onNodeWithText("Phone").performClick()
        assertTrue(compose.shows("Caller ID: Hidden"))
    }
}
