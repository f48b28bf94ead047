package com.ixlalio.umca.coligo

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixlalio.umc.grid.compose.ui.activities.ColigoSplashActivity
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColigoLoginErrorTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() = AppHost.startStubs()

    @After
    fun stopStubs() = AppHost.stopStubs()

    @Test
    fun aWrongPasswordOnTheGridIsToldOnTheLoginScreen() {
        ColigoSession.prepareDevice()
        AppHost.start(Intent(AppHost.app, ColigoSplashActivity::class.java))
        AppHost.followStartedActivity()
        compose.onNodeWithTag("emailField").performTextInput("anna@example.test")
        compose.onNode(hasSetTextAction() and !hasTestTag("emailField")).performTextInput("wrong-pass")
        compose.onNodeWithText("Sign in").performClick()
        assertTrue(AppHost.waitFor { compose.onAllNodesWithText("Wrong username or password.").fetchSemanticsNodes().isNotEmpty() })
    }
}
