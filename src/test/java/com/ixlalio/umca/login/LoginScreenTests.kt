/*
 * Drives the login screen end to end under Robolectric. Each class signs in, or fails to, through
 * the Compose UI against the servers AppHost starts. It then checks three things: what the screen
 * showed, which activity the app asked Android to start, and what UcServer recorded. LoginTest
 * gives every subclass the empty compose rule and two polling checks. Most tests fill the form
 * through openLoginForm first, which starts the servers, grants permissions and validates the
 * network, then press "Sign in" themselves.
 */
package com.ixlalio.umca.login

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beldanix.amsip.AmsipTask
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.ixlalio.umc.settings.activity.RationaleActivity
import com.ixlalio.umc.swyx.activity.SwyxLoginActivity
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umca.host.*
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UcServer

// One class per job: each runs in its own JVM (the app keeps state in singletons).

abstract class LoginTest {
    /**
     * An empty compose rule sets no content of its own. It finds the Compose hierarchies of
     * activities started by AppHost, so a test must launch an activity before it queries any node.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matches by substring and polls through AppHost.waitFor, so a message that appears only after
     * a server reply is still caught. False means it never appeared while waitFor was polling.
     */
    fun shows(text: String) = AppHost.waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Peeks without consuming the intent, so it stays queued and calling this twice sees the same
     * intent.
     */
    fun mainActivityStarts() =
        AppHost.waitFor { shadowOf(AppHost.app).peekNextStartedActivity()?.component?.className == SwyxMainActivity::class.java.name }
}

@RunWith(RobolectricTestRunner::class)
class PasswordSignInTest : LoginTest() {
    @Test
    fun newUserSignsInWithTheServerAddressAndPassword() {
        // signIn returns the activity that followStartedActivity picked up after the login screen.
        assertTrue(compose.signIn() is SwyxMainActivity)
        // UcServer records each login attempt with its username and whether it succeeded.
        assertTrue(UcServer.logins.any { it.username == "anna" && it.ok })
    }
}

@RunWith(RobolectricTestRunner::class)
class UnreachableInternalServerTest : LoginTest() {
    @Test
    fun unreachableInternalServerLeavesTheExternalOne() {
        // Port 9199 is the internal address here and 9101 the external one.
        compose.openLoginForm("anna", "anna-pass", server = "localhost:9199", external = "localhost:9101")
        compose.onNodeWithText("Sign in").performClick()
        assertTrue(mainActivityStarts())
        // single() demands exactly one recorded login, so nothing was recorded for the internal
        // address and the app went straight on to 9101.
        assertTrue(UcServer.logins.single().run { port == 9101 && ok })
    }
}

@RunWith(RobolectricTestRunner::class)
class BothServersSignInTest : LoginTest() {
    @Test
    fun withBothServersReachableTheInternalOneIsUsed() {
        compose.openLoginForm("anna", "anna-pass", external = "localhost:9101")
        compose.onNodeWithText("Sign in").performClick()
        assertTrue(mainActivityStarts())
        // any() lets other login records exist as long as one succeeded on the internal port 9100.
        assertTrue(UcServer.logins.any { it.port == 9100 && it.ok })
        // The session goes on there: the SIP token the app fetches after the sign-in, and the SIP registrar.
        assertEquals("9100", UcServer.requests.last { it.endsWith(" user/1/sipregistertoken") }.substringBefore(' '))
        // Read from SwyxLoginManager's singleton state, which is why this class needs a fresh JVM.
        assertEquals(SwyxConnectorType.LOCAL, SwyxLoginManager.getConnectorType())
    }
}

@RunWith(RobolectricTestRunner::class)
class WrongPasswordTest : LoginTest() {
    @Test
    fun wrongPasswordIsRefusedWithTheAppsMessage() {
        compose.openLoginForm("anna", "not-her-password")
        compose.onNodeWithText("Sign in").performClick()
        // The refusal text comes from the app, not from the server's reply.
        assertTrue(shows("Wrong username or password."))
        // Exactly one attempt was made, and it failed.
        assertTrue(UcServer.logins.single().run { username == "anna" && !ok })
        // Null means the app asked Android to start no activity, so the user stays on the login
        // screen.
        assertNull(shadowOf(AppHost.app).peekNextStartedActivity())
    }
}

@RunWith(RobolectricTestRunner::class)
class QrProvisioningTest : LoginTest() {
    @Test
    fun scannedSwyxLinkFillsTheLoginForm() {
        grantLoginPermissions()
        // No servers are started and no network is validated, since filling the form from the link
        // needs neither. The link's query carries the username, password and both server
        // addresses.
        AppHost.start(Intent(Intent.ACTION_VIEW, Uri.parse("swyx://?username=anna&password=anna-pass&internalurl=localhost:9100&externalurl=localhost:9101")))
        val login = AppHost.followStartedActivity() as SwyxLoginActivity
        compose.onNodeWithText("Let's go").performClick()
        compose.onNodeWithTag("emailField").assertTextEquals("anna")
        // Only the e-mail field is checked on screen. The password and both addresses are read
        // from the login activity's view model state.
        assertEquals("anna-pass", login.viewModel.password.value)
        assertEquals("localhost:9100", login.viewModel.internalServer.value)
        assertEquals("localhost:9101", login.viewModel.externalServer.value)
    }
}

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest : LoginTest() {
    @Test
    fun forgotPasswordPostsTheResetRequestAndShowsTheConfirmation() {
        compose.openLoginForm("anna@example.test", "x")
        compose.onNodeWithText("Forgot your password?").performClick()
        // performTextReplacement swaps out whatever the field already holds, where
        // performTextInput would append to it.
        compose.onNodeWithTag("forgotPasswordEmailField").performTextReplacement("clara@example.test")
        compose.onNodeWithText("Send").performClick()
        assertTrue(shows("A link to reset your password was sent to clara@example.test."))
        // Comparing to a one-element list proves exactly one reset request reached the server, for
        // the replaced address.
        assertEquals(listOf("clara@example.test"), UcServer.passwordResets)
    }
}

/** The logs provider follows the app's log through the device's logcat (stubs/bin/logcat stands in for it). */
@RunWith(RobolectricTestRunner::class)
class DevMenuTest : LoginTest() {
    @Test
    fun sevenTapsOnTheLogoOpenTheDeveloperMenuWhichSharesTheLogFile() {
        grantLoginPermissions()
        AppHost.launch()
        AppHost.followStartedActivity()
        compose.onNodeWithText("Let's go").performClick()
        // The first child of the scrollable screen is the node tapped; seven clicks in a row open
        // the developer menu.
        repeat(7) { compose.onNode(hasScrollAction()).onChildAt(0).performClick() }
        // The line the app logged last before the share ("D/Tag: message" in the device's log) reaches the log file, as
        // many times as it was logged.
        val device = File(System.getenv("STUBS_LOGCAT")).readLines().filter { it.matches(Regex("[VDIWEF]/.+")) }
        // Turns a device line such as "D/Tag: message" into "D Tag: message", the form in which it
        // must end a line of the log file.
        val last = device.last().replaceFirst('/', ' ')
        // The test also counts how often the app logged the same line, because the file must hold
        // at least that many copies.
        val times = device.count { it == device.last() }
        val logFile = File(AppHost.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "log_data.log")
        // The first argument is the failure message, so a failing run shows the line it looked
        // for.
        assertTrue(last, AppHost.waitFor { logFile.readLines().count { it.endsWith(last) } >= times })
        compose.onNodeWithText("Share logs").performClick()
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the real share intent with the
        // file's URI in EXTRA_STREAM.
        assertTrue(AppHost.waitFor { shadowOf(AppHost.app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER })
        val share = shadowOf(AppHost.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream is opened through the content resolver and read as a zip archive.
        val zip = ZipInputStream(AppHost.app.contentResolver.openInputStream(uri)!!) // the log file, zipped
        // Only the first entry is checked, and its name must match the log file's.
        assertEquals("log_data.log", zip.nextEntry!!.name)
        val log = zip.bufferedReader().readText()
        // The zipped copy must hold the marker line and as many copies of the last device line as
        // the file on disk.
        assertTrue(log, log.contains("Log obtaining PID") && log.lines().count { it.endsWith(last) } >= times)
    }
}

@RunWith(RobolectricTestRunner::class)
class PermissionRationaleTest : LoginTest() {
    @Test
    fun loginScreenExplainsAndAsksForThePermissionsAndTellsWhenOneIsDenied() {
        AppHost.launch()
        val login = AppHost.followStartedActivity()!!
        compose.onNodeWithText("Permissions needed").assertIsDisplayed()
        compose.onNodeWithText("Continue").performClick()
        // Robolectric keeps the request code and permissions of the last requestPermissions call.
        val asked = shadowOf(login).lastRequestedPermission
        assertEquals(5470, asked.requestCode)
        assertTrue(Manifest.permission.READ_PHONE_STATE in asked.requestedPermissions)
        // Android answers: the user denied them.
        login.onRequestPermissionsResult(5470, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }, 0)
        // The explanation appears only after the denied result is handed back to the activity.
        compose.onNodeWithText("Calls cannot work without these permissions", substring = true).assertIsDisplayed()
    }
}

@RunWith(RobolectricTestRunner::class)
class RationaleScreenTest {
    @Test
    fun androidOpensThePermissionRationaleScreenFromThePermissionUsageIntent() {
        // ACTION_VIEW_PERMISSION_USAGE is the intent Android sends to show why an app uses its
        // permissions, limited here to this package.
        val intent = Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).addCategory(Intent.CATEGORY_DEFAULT)
            .setPackage(AppHost.app.packageName)
        val info = AppHost.app.packageManager.resolveActivity(intent, 0)?.activityInfo
        // The activity must be exported, or Android could not start it. It must also demand
        // START_VIEW_PERMISSION_USAGE, so only callers holding that permission can open it.
        assertTrue(info?.exported == true && info.permission == Manifest.permission.START_VIEW_PERMISSION_USAGE)
        assertTrue(AppHost.start(intent) is RationaleActivity)
    }
}

@RunWith(RobolectricTestRunner::class)
class UnreachableServerTest : LoginTest() {
    @Test
    fun serverThatDoesNotAnswerIsReportedAndTheUserStays() {
        compose.openLoginForm("anna", "anna-pass", server = "localhost:9199")
        compose.onNodeWithText("Sign in").performClick()
        // The message names the server settings, where the user can correct the address.
        assertTrue(shows("The server could not be reached. Check the server settings and try again."))
        // assertFalse makes waitFor poll until it gives up, so this check is as slow as waitFor's
        // limit.
        assertFalse(mainActivityStarts())
    }
}

@RunWith(RobolectricTestRunner::class)
class OutdatedServerTest : LoginTest() {
    @Test
    fun afterAnOutdatedServerIsRefusedRetypingThePasswordEnablesSignInAgain() {
        // A static field read when the registrar answers. It is set before sign-in so the outdated
        // server version is reported during the login.
        AmsipTask.registrarUserAgent = "Swyx IpPbxSrv/R13.10" // older than the app supports
        compose.openLoginForm("anna", "anna-pass")
        compose.onNodeWithText("Sign in").performClick()
        assertTrue(shows("Server update needed"))
        compose.onNodeWithText("OK").performClick()
        // Index 1 is the password field, the same one openLoginForm typed into. It is cleared
        // first so the password is not typed twice.
        compose.onAllNodes(hasSetTextAction())[1].run { performTextClearance(); performTextInput("anna-pass") }
        // Retyping the password must re-enable the button that the refused server left disabled.
        compose.onNodeWithText("Sign in").assertIsEnabled()
    }
}
