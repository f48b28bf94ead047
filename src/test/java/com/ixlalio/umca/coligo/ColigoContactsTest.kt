package com.ixlalio.umca.coligo

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

@RunWith(RobolectricTestRunner::class)
class ColigoContactsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() = AppHost.startStubs()

    @After
    fun stopStubs() = AppHost.stopStubs()

    private fun shown(name: String) = compose.onAllNodes(hasText(name, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun contactsListTheRosterAndFilterItByPresence() {
        GridServer.state.user("anna")!!.settings["smart_mobile_app"] = "no" // a full build's account: it has the contacts tab
        ColigoSession.openMain(compose)
        compose.onNodeWithText("Contacts").performClick()
        assertTrue(AppHost.waitFor { shown("Ben Carter") && shown("Clara Diaz") && shown("David Evans") })
        compose.onNodeWithContentDescription("Sources").performClick()
        compose.onNodeWithText("Available").performClick()
        assertTrue(AppHost.waitFor { !shown("Ben Carter") }) // away, like Clara (busy) and David (offline)
        assertTrue(!shown("Clara Diaz") && !shown("David Evans"))
        GridServer.setPresence(GridServer.state.user("ben")!!.id, "online")
        assertTrue(AppHost.waitFor { shown("Ben Carter") })
    }
}
