/*
 * Signs in as anna, opens call forwarding and sets two rules: unconditional forwarding to
 * voicemail and busy forwarding to a colleague's number picked from the contacts. Each rule is
 * checked in anna's forwarding entries in UcServer's store. UcServer.reset runs before signIn.
 */
package com.ixlalio.umca.main

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonObject
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class ForwardingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun forwardingToVoicemailAndToAColleagueReachesTheServer() {
        UcServer.reset()
        compose.signIn()
        assertTrue(compose.shows("Call forwarding"))
        compose.onNodeWithText("Call forwarding").performClick()
        assertTrue(compose.shows("Forward all calls"))
        // The first toggle on the forwarding screen is taken as the one for "Forward all calls",
        // so this index follows the order of the screen's toggles.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue(compose.shows("Forward to"))
        // onNode needs exactly one match. Nodes whose text also holds "Forward when not answered"
        // are excluded, leaving the Voicemail choice picked here.
        compose.onNode(hasText("Voicemail") and !hasText("Forward when not answered")).performClick()
        // This is a lambda so that each poll of waitFor re-reads the store. The entry counts as
        // applied once State is 1 and Number is "voicemail".
        val always = { UcServer.store.person("anna").forwarding["Unconditional"] as JsonObject }
        assertTrue(AppHost.waitFor { always()["State"].asInt == 1 && always()["Number"].asString == "voicemail" })
        // Forwarding when busy to a colleague picked from the contacts (the contacts tab never opened)
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNode(hasText("Contacts") and hasClickAction()).performClick()
        assertTrue(compose.shows("Ben Carter"))
        compose.onNodeWithText("Ben Carter").performClick()
        // Picks Ben Carter's number 202, which the Busy entry's Number must then equal.
        compose.onNodeWithText("202").performClick()
        val busy = { UcServer.store.person("anna").forwarding["Busy"] as JsonObject }
        assertTrue(AppHost.waitFor { busy()["State"].asInt == 1 && busy()["Number"].asString == "202" })
    }
}
