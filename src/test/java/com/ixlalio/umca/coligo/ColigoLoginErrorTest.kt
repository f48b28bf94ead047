/*
 * Drives the login screen through the helpers inherited from ColigoTest. One test submits a wrong
 * password and polls for the error text. The other types an email, recreates the login activity
 * and polls for the email to show again.
 */
package com.ixlalio.umca.coligo

import android.content.Intent
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.ixlalio.umc.grid.compose.ui.activities.ColigoLoginActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoSplashActivity
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ColigoLoginErrorTest : ColigoTest() {
    @Test
    fun aWrongPasswordOnTheGridIsToldOnTheLoginScreen() {
        startSplash()
        submitLogin("anna@example.test", "wrong-pass")
        assertTrue(AppHost.waitFor { shown("Wrong username or password.") })
    }
}

class ColigoLoginRotationTest : ColigoTest() {
    @Test
    fun anEmailTypedOnTheLoginScreenStaysWhenTheScreenTurns() {
        AppHost.start(Intent(AppHost.app, ColigoSplashActivity::class.java))
        AppHost.idle()
        // Built from the intent the splash left queued, not through followStartedActivity, because
        // only this controller can recreate the activity.
        val login = Robolectric.buildActivity(ColigoLoginActivity::class.java, shadowOf(AppHost.app).nextStartedActivity).setup()
        compose.onNodeWithTag("emailField").performTextInput("anna@example.test")
        login.recreate() // a rotation: the activity is built anew
        assertTrue(AppHost.waitFor { shown("anna@example.test") })
    }
}
