package com.ixlalio.umca.login

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.grantLoginPermissions
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The log sharing itself can't run here: the logs provider reads the device's logcat (Runtime.exec), which the JVM lacks. */
@RunWith(RobolectricTestRunner::class)
class DevMenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun sevenTapsOnTheLogoOpenTheDeveloperMenu() {
        grantLoginPermissions()
        AppHost.launch()
        AppHost.followStartedActivity()
        compose.onNodeWithText("Let's go").performClick()
        repeat(7) { compose.onNode(hasScrollAction()).onChildAt(0).performClick() }
        compose.onNodeWithText("Share logs").assertIsDisplayed()
    }
}
