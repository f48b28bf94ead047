/*
 * Signs in as anna and checks her name and address in the profile. It then sets her to appear away
 * and saves a status text, checking each change in UcServer's store and the text again on screen.
 */
package com.ixlalio.umca.main

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun profileShowsTheUserAndAChangedPresenceAndStatusTextReachTheServer() {
        UcServer.reset()
        compose.signIn()
        assertTrue(compose.shows("Anna Berg") && compose.shows("anna@example.test"))
        compose.onNodeWithText("Appear away").performClick()
        // The IsAway flag in anna's presence config is checked first, then the store's
        // presenceStatus for her must reach 4. These are two separate waits.
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").presenceConfig["IsAway"]?.asBoolean == true })
        assertTrue(AppHost.waitFor { UcServer.store.presenceStatus(UcServer.store.person("anna")) == 4 })
        // The status text, edited in the profile, reaches the server and shows in the profile
        compose.onNodeWithContentDescription("Edit profile").performClick()
        // The match needs an editable node labelled "Status message", so only the status field,
        // not a plain label, takes the typed text.
        compose.onNode(hasSetTextAction() and hasText("Status message")).performTextInput("At the fair")
        compose.onNodeWithText("Save").performClick()
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").presenceConfig["AwayText"]?.asString == "At the fair" })
        // After saving, the new text must also be visible in the profile, not only stored on the
        // server.
        assertTrue(compose.shows("At the fair"))
    }
}
