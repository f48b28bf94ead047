/*
 * Signs in, opens Recents and expects two journal entries. It then switches a source off in the
 * Sources filter so only Clara Diaz's call stays listed. Finally it swipes that row away and
 * expects call 102 to leave anna's calls on the server and the row to leave the screen.
 */
package com.ixlalio.umca.main

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class RecentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun recentsListTheJournalAndASwipeDeletesAnEntryOnTheServer() {
        UcServer.reset()
        compose.signIn()
        compose.onNodeWithText("Recents").performClick()
        assertTrue(compose.shows("Ben Carter") && compose.shows("Clara Diaz"))
        // Only outgoing calls, chosen in the recent sources
        compose.onNodeWithText("Sources").performClick()
        // assertIsOn checks that the first source toggle starts on, so the click turns it off.
        // This is the change that must hide Ben Carter while keeping Clara Diaz.
        compose.onAllNodes(isToggleable())[0].assertIsOn().performClick()
        // Matches the clickable node next to the "Sources" title that is not the back arrow, used
        // here to leave the source list.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Sources")) and !hasContentDescription("ArrowBack", substring = true)).performClick()
        assertTrue(compose.gone("Ben Carter") && compose.shows("Clara Diaz"))
        // Starts at the row's right edge and ends 800 px left of its left edge, so the swipe runs
        // past the row's full width.
        compose.onNode(hasText("Clara Diaz")).performTouchInput { swipeLeft(centerRight.x, centerLeft.x - 800f) }
        compose.waitForIdle()
        // Passes once no call in anna's list has CallId 102, the entry swiped away.
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").calls.none { it["CallId"].asInt == 102 } })
        assertTrue(compose.gone("Clara Diaz"))
    }
}
