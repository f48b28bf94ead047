package com.ixlalio.umca.login

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertTextEquals
import com.ixlalio.umc.swyx.activity.SwyxLoginActivity
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.grantLoginPermissions
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrProvisioningTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun scannedSwyxLinkFillsTheLoginForm() {
        grantLoginPermissions()
        AppHost.start(Intent(Intent.ACTION_VIEW, Uri.parse("swyx://?username=anna&password=anna-pass&internalurl=localhost:9100&externalurl=localhost:9101")))
        val login = AppHost.followStartedActivity() as SwyxLoginActivity
        compose.onNodeWithText("Let's go").performClick()
        compose.onNodeWithTag("emailField").assertTextEquals("anna")
        assertEquals("anna-pass", login.viewModel.password.value)
        assertEquals("localhost:9100", login.viewModel.internalServer.value)
        assertEquals("localhost:9101", login.viewModel.externalServer.value)
    }
}
