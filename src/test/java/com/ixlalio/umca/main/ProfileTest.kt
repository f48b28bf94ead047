package com.ixlalio.umca.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
    fun profileShowsTheUserAndAChangedPresenceReachesTheServer() {
        UcServer.reset()
        compose.signIn()
        assertTrue(compose.shows("Anna Berg") && compose.shows("anna@example.test"))
        compose.onNodeWithText("Appear away").performClick()
        assertTrue(AppHost.waitFor { UcServer.store.person("anna").presenceConfig["IsAway"]?.asBoolean == true })
        assertTrue(AppHost.waitFor { UcServer.store.presenceStatus(UcServer.store.person("anna")) == 4 })
    }
}
