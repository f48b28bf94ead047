package com.ixlalio.umca.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun settingsAndItsScreensOpen() {
        val main = compose.signIn() as androidx.activity.ComponentActivity
        compose.onNodeWithContentDescription("Settings").performClick()
        assertTrue(compose.shows("Calls on this device"))
        val screens = mapOf(
            "About" to "example.test", // the tenant, as the server reports it
            "Call integration" to "Show calls from this app in the phone's own call screens.",
            "App permissions and usage" to "Unrestricted battery usage",
        )
        for ((entry, shown) in screens) {
            compose.onNodeWithText(entry).performClick()
            assertTrue(entry, compose.shows(shown))
            main.onBackPressedDispatcher.onBackPressed()
            assertTrue(compose.shows("Calls on this device"))
        }
    }
}
