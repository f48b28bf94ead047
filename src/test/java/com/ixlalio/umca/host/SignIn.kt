package com.ixlalio.umca.host

import android.Manifest
import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixlalio.umc.swyx.activity.SwyxLoginActivity
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import org.robolectric.Shadows.shadowOf

/** The permissions the login screen asks for at its start, granted as the user would grant them. */
fun grantLoginPermissions() = shadowOf(AppHost.app).grantPermissions(
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
    Manifest.permission.BLUETOOTH_CONNECT
)

/**
 * A new user's first start up to the filled login form: the stand-ins, the launcher, the welcome screen, the server
 * address in the server settings and the credentials. Returns the login activity; the "Sign in" button is next.
 */
fun ComposeTestRule.openLoginForm(user: String, password: String, server: String = "127.0.0.1:9100"): SwyxLoginActivity {
    AppHost.startStubs()
    grantLoginPermissions()
    AppHost.launch()
    val login = AppHost.followStartedActivity() as SwyxLoginActivity
    onNodeWithText("Let's go").performClick()
    onNodeWithText("Server settings").performClick()
    onNode(hasSetTextAction() and hasText("Internal server address")).performTextInput(server)
    onNodeWithContentDescription("ArrowBack", substring = true).performClick()
    onNodeWithTag("emailField").performTextInput(user)
    onAllNodes(hasSetTextAction())[1].performTextInput(password) // the field under "Password"
    return login
}

/** Signs a new user in through the login screen as a user would; returns the SwyxMainActivity the app starts. */
fun ComposeTestRule.signIn(user: String = "anna", password: String = "anna-pass"): Activity {
    openLoginForm(user, password)
    onNodeWithText("Sign in").performClick()
    check(AppHost.waitFor { shadowOf(AppHost.app).peekNextStartedActivity()?.component?.className == SwyxMainActivity::class.java.name }) {
        "the app did not leave the login screen"
    }
    return AppHost.followStartedActivity()!!
}
