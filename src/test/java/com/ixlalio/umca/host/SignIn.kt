package com.ixlalio.umca.host

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The permissions the login screen asks for at its start, granted as the user would grant them. */
fun grantLoginPermissions() = shadowOf(AppHost.app).grantPermissions(
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
    Manifest.permission.BLUETOOTH_CONNECT
)

/** The network the device starts with, validated (Robolectric's is not VALIDATED, so the app would think it is offline). */
fun validateNetwork() = validateNetwork(
    AppHost.app.getSystemService(ConnectivityManager::class.java).activeNetwork!!, NetworkCapabilities.TRANSPORT_WIFI
)

/** Android makes [network] the device's default network, validated, over [transport]. */
fun validateNetwork(network: Network, transport: Int) {
    val connectivity = AppHost.app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(capabilities).addTransportType(transport)
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
}

/**
 * A new user's first start up to the filled login form: the stand-ins, the launcher, the welcome screen, the server
 * addresses (internal, external) in the server settings and the credentials. Returns the login activity; the "Sign in"
 * button is next.
 */
fun ComposeTestRule.openLoginForm(
    user: String, password: String, server: String = "localhost:9100", external: String = ""
): SwyxLoginActivity {
    AppHost.startStubs()
    grantLoginPermissions()
    validateNetwork()
    AppHost.launch()
    val login = AppHost.followStartedActivity() as SwyxLoginActivity
    onNodeWithText("Let's go").performClick()
    onNodeWithText("Server settings").performClick()
    onNode(hasSetTextAction() and hasText("Internal server address")).performTextInput(server)
    onNode(hasSetTextAction() and hasText("External server address")).performTextInput(external)
    onNodeWithContentDescription("ArrowBack", substring = true).performClick()
    onNodeWithTag("emailField").performTextInput(user)
    onAllNodes(hasSetTextAction())[1].performTextInput(password) // the field under "Password"
    return login
}

/**
 * Signs a new user in through the login screen as a user would; returns the SwyxMainActivity the app starts.
 * Leave the stand-ins up (no stopStubs() in @After; they end with the test JVM): the app's requests still in
 * flight would fail the test.
 */
fun ComposeTestRule.signIn(user: String = "anna", password: String = "anna-pass"): Activity {
    openLoginForm(user, password)
    onNodeWithText("Sign in").performClick()
    check(AppHost.waitFor { shadowOf(AppHost.app).peekNextStartedActivity()?.component?.className == SwyxMainActivity::class.java.name }) {
        "the app did not leave the login screen"
    }
    return AppHost.followStartedActivity()!!
}
