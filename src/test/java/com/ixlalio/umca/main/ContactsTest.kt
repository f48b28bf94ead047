/*
 * Defines the exact-text shows and gone polling checks used across the main-screen tests. Also
 * exercises the contacts list: the presence filter, search over contacts and the company
 * phonebook, and adding and removing favourites, each change checked in UcServer's store.
 */
package com.ixlalio.umca.main

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UcServer

/**
 * Unlike LoginTest.shows, this needs an exact text match, not a substring.
 */
fun ComposeTestRule.shows(text: String) = AppHost.waitFor { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/**
 * True once no node carries the text; false if some node still does when waitFor gives up.
 */
fun ComposeTestRule.gone(text: String) = AppHost.waitFor { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun anna() = UcServer.store.person("anna")

    @Test
    fun contactsListPresenceSearchAndFavourites() {
        // Resetting the store makes the favourites start from their initial state.
        UcServer.reset()
        compose.signIn()
        compose.onNodeWithText("Contacts").performClick()
        assertTrue(compose.shows("David Evans"))
        // Presence: only Anna is available
        compose.onNodeWithText("Available").performClick()
        // With the presence filter on, one contact is hidden and the available one is still
        // listed.
        assertTrue(compose.gone("David Evans") && compose.shows("Anna Berg"))
        // The second click turns the filter off, so the later steps see the whole list.
        compose.onNodeWithText("Available").performClick()
        // Search narrows the list, the company phonebook included
        compose.onNode(hasSetTextAction() and hasContentDescription("Search")).performTextInput("Taxi")
        assertTrue(compose.gone("Clara Diaz") && compose.shows("Taxi Central"))
        // Replacing the search text, rather than appending to "Taxi", gives a new query.
        compose.onNode(hasSetTextAction() and hasContentDescription("Search")).performTextReplacement("Dav")
        assertTrue(compose.gone("Clara Diaz") && compose.shows("David Evans"))
        // A favourite added is stored on the server
        compose.onNode(hasContentDescription("Favourites") and hasParent(hasText("David Evans"))).performClick()
        // The new favourite is found by its employee id in the user's favourites on the server.
        assertTrue(AppHost.waitFor { anna().favorites.any { it.employeeId == 4L } })
        // A favourite removed is gone from the server
        compose.onNode(hasSetTextAction() and hasContentDescription("Search")).performTextReplacement("Ben")
        // [0] because the favourites button may match more than one row.
        compose.onAllNodes(hasContentDescription("Favourites") and hasParent(hasText("Ben Carter")))[0].performClick()
        assertTrue(AppHost.waitFor { anna().favorites.none { it.employeeId == 2L } })
    }
}
