package com.ixlalio.umca.login

import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.swyx.activity.SwyxLoginActivity
import com.ixlalio.umca.host.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.Tokens
import stubs.UcServer

fun signIns() = UcServer.logins.count { it.username == "anna" && it.ok }

/** The user leaves the app (Home) and comes back through the launcher. */
fun leaveAndReturn() {
    // Its activities stop (the host leaves finished ones running) and the process goes to the background.
    val monitor = ActivityLifecycleMonitorRegistry.getInstance()
    InstrumentationRegistry.getInstrumentation().run {
        monitor.getActivitiesInStage(Stage.RESUMED).forEach { callActivityOnPause(it) }
        monitor.getActivitiesInStage(Stage.PAUSED).forEach { callActivityOnStop(it) }
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    AppHost.launch()
}

@RunWith(RobolectricTestRunner::class)
class ForegroundReLoginTest : LoginTest() {
    @Test
    fun appSignsInAgainWhenItReturnsToTheForeground() {
        compose.signIn()
        val before = signIns()
        leaveAndReturn()
        assertTrue(AppHost.waitFor { signIns() > before })
    }
}

@RunWith(RobolectricTestRunner::class)
class NetworkChangeReLoginTest : LoginTest() {
    @Test
    fun appSignsInAgainWhenTheDeviceSwitchesToAnotherNetwork() {
        compose.signIn()
        val before = signIns()
        validateNetwork(ShadowNetwork.newInstance(7), NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(AppHost.waitFor { signIns() > before })
    }
}

@RunWith(RobolectricTestRunner::class)
class TokenExpiryReLoginTest : LoginTest() {
    /** The server no longer knows the token when a voice message is fetched (401): the app signs in again and keeps that session. */
    @Test
    fun refusedTokenSignsInAgainAndTheNewSessionStays() {
        compose.signIn()
        compose.onNodeWithText("Contacts").performClick()
        assertTrue(shows("David Evans"))
        compose.onAllNodes(hasText("David Evans") and hasClickAction())[0].performClick()
        assertTrue(shows("Voicemail"))
        val before = signIns()
        Tokens.revoke(SessionManager(AppHost.app).getAccessToken()!!.accessToken)
        compose.onNodeWithText("Voicemail").performClick()
        // The new login has ended once it is no longer in flight
        assertTrue(AppHost.waitFor { signIns() > before && SwyxLoginManager.inFlightLogin == null })
        assertNotNull(SwyxLoginManager.restConnector)
        assertTrue(SwyxLoginManager.loggedInAlready.value)
    }
}

@RunWith(RobolectricTestRunner::class)
class LogoutTest : LoginTest() {
    /** The logout the tree holds: a signed-in user scans a new swyx: link, and the app signs the old session out. */
    @Test
    fun logoutClearsTheSessionAndShowsTheLoginScreen() {
        compose.signIn()
        AppHost.start(Intent(Intent.ACTION_VIEW, Uri.parse("swyx://?username=ben&internalurl=localhost:9100")))
        assertNull(SessionManager(AppHost.app).getAccessToken())
        assertFalse(PreferencesManagerImpl(AppHost.app).isSignedIn)
        assertTrue(AppHost.followStartedActivity() is SwyxLoginActivity)
    }
}
