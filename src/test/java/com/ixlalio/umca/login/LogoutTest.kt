package com.ixlalio.umca.login

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.swyx.activity.SwyxLoginActivity
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @get:Rule
    val compose = createEmptyComposeRule()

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
