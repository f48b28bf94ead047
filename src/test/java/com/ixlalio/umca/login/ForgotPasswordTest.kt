package com.ixlalio.umca.login

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.openLoginForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun forgotPasswordPostsTheResetRequestAndShowsTheConfirmation() {
        UcServer.reset()
        compose.openLoginForm("anna@example.test", "x")
        compose.onNodeWithText("Forgot your password?").performClick()
        compose.onNodeWithText("Send").performClick()
        assertTrue(AppHost.waitFor {
            compose.onAllNodes(androidx.compose.ui.test.hasText("A link to reset your password was sent to", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        })
        assertEquals(listOf("anna@example.test"), UcServer.passwordResets)
    }
}
