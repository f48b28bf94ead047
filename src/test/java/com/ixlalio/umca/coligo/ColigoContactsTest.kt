/*
 * Tests the main screen's contacts tab, starting from the shared base's openMain. The roster's
 * colleagues and a phonebook entry must be listed. The presence filter hides everyone not
 * available until GridServer changes a presence. Tapping an entry leads to the Profile tab of its
 * details, which shows its e-mail or number.
 */
package com.ixlalio.umca.coligo

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.GridServer

class ColigoContactsTest : ColigoTest() {
    @Test
    fun contactsListTheRosterAndFilterItByPresence() {
        openMain()
        compose.onNodeWithText("Contacts").performClick()
        assertTrue(AppHost.waitFor { shown("Ben Carter") && shown("Clara Diaz") && shown("David Evans") })
        compose.onNodeWithContentDescription("Sources").performClick()
        compose.onNodeWithText("Available").performClick()
        assertTrue(AppHost.waitFor { !shown("Ben Carter") }) // away, like Clara (busy) and David (offline)
        assertTrue(!shown("Clara Diaz") && !shown("David Evans"))
        // A presence change pushed from the server must bring the hidden colleague back while the
        // filter stays on.
        GridServer.setPresence(GridServer.state.user("ben")!!.id, "online")
        assertTrue(AppHost.waitFor { shown("Ben Carter") })
        compose.onNodeWithText("Ben Carter").performClick()
        compose.onAllNodesWithText("Profile").onLast().performClick() // the details' tab (the main screen's is first)
        assertTrue(AppHost.waitFor { shown("ben@example.test") }) // his details, with the roster's e-mail
    }
}

class ColigoPhonebookDetailsTest : ColigoTest() {
    @Test
    fun aPhonebookEntrysDetailsShowItsNumber() {
        openMain()
        compose.onNodeWithText("Contacts").performClick()
        // Phonebook entries appear in the same contacts list as the roster.
        assertTrue(AppHost.waitFor { shown("Dr. Weber") })
        compose.onNodeWithText("Dr. Weber").performClick()
        compose.onAllNodesWithText("Profile").onLast().performClick() // the details' tab (the main screen's is first)
        assertTrue(AppHost.waitFor { shown("+49891234567") })
    }
}
