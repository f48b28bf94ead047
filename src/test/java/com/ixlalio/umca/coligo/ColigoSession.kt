package com.ixlalio.umca.coligo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixlalio.umc.grid.compose.ui.activities.ColigoSplashActivity
import com.ixlalio.umca.host.AppHost
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The device as a user who has used the app before has it, and the grid sign-in on the login screen. */
object ColigoSession {
    /** Granted start permissions and a validated internet connection. */
    fun prepareDevice() {
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val cm = AppHost.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A seeded user's way in: the splash activity as Android starts it, the login screen it shows, the sign-in. */
    fun openMain(compose: ComposeTestRule, user: String = "anna@example.test", password: String = "anna-pass"): Activity {
        prepareDevice()
        AppHost.start(Intent(AppHost.app, ColigoSplashActivity::class.java))
        AppHost.followStartedActivity()
        return signIn(compose, user, password)!!
    }

    /** Fills the login form that shows, taps "Sign in" and follows the app to the screen it opens. */
    fun signIn(compose: ComposeTestRule, user: String, password: String): Activity? {
        compose.onNodeWithTag("emailField").performTextInput(user)
        compose.onNode(hasSetTextAction() and !hasTestTag("emailField")).performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
        val wizardDone = { compose.onAllNodesWithText("Continue").fetchSemanticsNodes().isNotEmpty() }
        AppHost.waitFor(20_000) { shadowOf(AppHost.app).peekNextStartedActivity() != null || wizardDone() }
        if (shadowOf(AppHost.app).peekNextStartedActivity() == null && wizardDone()) {
            compose.onNodeWithText("Continue").performClick() // the SIM wizard's last page, shown outside smart-mobile builds
        }
        return AppHost.followStartedActivity()
    }
}
