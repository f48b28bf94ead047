/*
 * Opens settings after sign-in and walks into three of its screens, going back with the activity's
 * back dispatcher each time. A second test makes the stub server fail the tenant request and
 * expects About to show neither the tenant nor the text "null".
 */
package com.ixlalio.umca.main

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun settingsAndItsScreensOpen() {
        // The cast gives access to onBackPressedDispatcher. signIn's result is taken to be a
        // ComponentActivity.
        val main = compose.signIn() as androidx.activity.ComponentActivity
        compose.onNodeWithContentDescription("Settings").performClick()
        assertTrue(compose.shows("Calls on this device"))
        val screens = mapOf(
            "About" to "example.test", // the tenant, as the server reports it
            "Call integration" to "Show calls from this app in the phone's own call screens.",
            "App permissions and usage" to "Unrestricted battery usage",
        )
        // Each entry must open a screen showing its text, and back must return to the list, or the
        // next entry's node would not be found.
        for ((entry, shown) in screens) {
            compose.onNodeWithText(entry).performClick()
            assertTrue(entry, compose.shows(shown))
            main.onBackPressedDispatcher.onBackPressed()
            assertTrue(compose.shows("Calls on this device"))
        }
    }

    @Test
    fun aTenantTheServerDoesNotReportShowsNoTenant() {
        UcServer.reset()
        val main = compose.signIn() as androidx.activity.ComponentActivity
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("About").performClick()
        assertTrue(compose.shows("example.test"))
        main.onBackPressedDispatcher.onBackPressed()
        // The server now answers the tenant request with an error, so it reports no tenant
        UcServer.serverErrors["login/tenantinfo"] = 500
        compose.onNodeWithText("About").performClick()
        // Polled rather than checked once, since the tenant text must disappear after About
        // reopens.
        assertTrue(AppHost.waitFor { compose.onAllNodes(hasText("example.test")).fetchSemanticsNodes().isEmpty() })
        // A missing tenant must not be rendered as the literal string "null".
        assertTrue(compose.onAllNodes(hasText("null")).fetchSemanticsNodes().isEmpty())
    }
}
