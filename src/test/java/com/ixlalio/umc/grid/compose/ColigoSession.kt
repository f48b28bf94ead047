package com.ixlalio.umc.grid.compose

import android.Manifest
import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.ixlalio.umca.host.AppHost
import org.robolectric.Shadows.shadowOf

/** Signs in on the grid login screen that is showing, as a user does, and follows the app to the screen it opens. */
object ColigoSession {
    /** The permissions the login screen asks for at its start, as granted by a user who has used the app before. */
    fun grantBootPermissions() = shadowOf(AppHost.app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)

    fun signIn(compose: ComposeTestRule, user: String, password: String): Activity? {
        compose.onNodeWithTag("emailField").performTextInput(user)
        compose.onNode(hasSetTextAction() and !hasTestTag("emailField")).performTextInput(password)
        println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE))
        compose.onNodeWithText("Sign in").performClick()
        AppHost.waitFor(3000) { false }
        println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE))
        var next: android.content.Intent? = null
        AppHost.waitFor(20_000) { next = shadowOf(AppHost.app).peekNextStartedActivity(); next != null }
        return AppHost.followStartedActivity()
    }
}
