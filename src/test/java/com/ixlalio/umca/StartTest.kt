/*
 * Walks the path a new user takes from the launcher. AppHost.launch opens the first activity,
 * followStartedActivity moves to the next one it started, and the compose rule works with whatever
 * content those activities show.
 */
package com.ixlalio.umca

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umc.swyx.activity.SwyxLoginActivity
import com.ixlalio.umc.swyx.activity.SwyxSplashActivity
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty compose rule launches nothing itself, so the assertions only find content after
     * AppHost has started the activities.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun newUserIsRoutedFromTheLauncherToTheLoginScreen() {
        // With no stored sign-in, the splash hands over straight to the login screen, which is the
        // next activity it starts.
        assertTrue(AppHost.launch() is SwyxSplashActivity)
        assertTrue(AppHost.followStartedActivity() is SwyxLoginActivity)
        compose.onNodeWithText("Let's go").performClick()
        compose.onNodeWithText("Sign in").assertIsDisplayed()
    }
}
