package com.ixlalio.umca.login

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.openLoginForm
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class WrongPasswordTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun wrongPasswordIsRefusedWithTheAppsMessage() {
        UcServer.reset()
        compose.openLoginForm("anna", "not-her-password")
        compose.onNodeWithText("Sign in").performClick()
        assertTrue(AppHost.waitFor { UcServer.logins.any { it.username == "anna" && !it.ok } })
        assertTrue(AppHost.waitFor {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Wrong username or password.")).fetchSemanticsNodes().isNotEmpty()
        })
        assertNull(shadowOf(AppHost.app).peekNextStartedActivity())
    }
}
