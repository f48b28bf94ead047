package com.ixlalio.umca.login

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionRationaleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun loginScreenExplainsAndAsksForThePermissionsAndTellsWhenOneIsDenied() {
        AppHost.launch()
        val login = AppHost.followStartedActivity()!!
        compose.onNodeWithText("Permissions needed").assertIsDisplayed()
        compose.onNodeWithText("Continue").performClick()
        val asked = shadowOf(login).lastRequestedPermission
        assertEquals(5470, asked.requestCode)
        assertTrue(Manifest.permission.READ_PHONE_STATE in asked.requestedPermissions)
        // Android answers: the user denied them.
        login.onRequestPermissionsResult(5470, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }, 0)
        compose.onNodeWithText("Calls cannot work without these permissions. Please allow them in the app settings.").assertIsDisplayed()
    }
}
