package com.ixlalio.umca.coligo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixlalio.umc.grid.compose.ui.activities.ColigoSplashActivity
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The grid flavour's tests: the stand-ins, the device as a returning user has it, and the way in through the login screen. */
@RunWith(RobolectricTestRunner::class)
abstract class ColigoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Granted start permissions and a validated internet connection. */
    @Before
    fun prepareDevice() {
        AppHost.startStubs()
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val cm = AppHost.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun stopStubs() = AppHost.stopStubs()

    fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    fun shown(text: String) = shown(hasText(text, substring = true))

    /** The splash activity as Android starts it; returns the screen it opens. */
    fun startSplash(): Activity? {
        AppHost.start(Intent(AppHost.app, ColigoSplashActivity::class.java))
        return AppHost.followStartedActivity()
    }

    /** Fills the login form that shows and taps "Sign in". */
    fun submitLogin(user: String, password: String) {
        compose.onNodeWithTag("emailField").performTextInput(user)
        compose.onNode(hasSetTextAction() and !hasTestTag("emailField")).performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    /** Signs in on the login screen that shows and follows the app to the screen it opens. */
    fun signIn(user: String = "anna@example.test", password: String = "anna-pass"): Activity? {
        submitLogin(user, password)
        AppHost.waitFor(20_000) { shadowOf(AppHost.app).peekNextStartedActivity() != null || shown("Continue") }
        if (shadowOf(AppHost.app).peekNextStartedActivity() == null && shown("Continue")) {
            compose.onNodeWithText("Continue").performClick() // the SIM wizard's last page, shown outside smart-mobile builds
        }
        return AppHost.followStartedActivity()
    }

    /** A seeded user's way to the main screen. */
    fun openMain(): Activity {
        startSplash()
        return signIn()!!
    }
}
