package com.ixlalio.umca.main

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.swyx.utils.AppearOfflineManager
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallsOnThisDeviceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun callsOnThisDeviceCanBeSwitchedOff() {
        compose.signIn()
        compose.onNodeWithContentDescription("Settings").performClick()
        assertTrue(compose.shows("Calls on this device"))
        // Registered with the SIP stand-in after sign-in
        assertTrue(AppHost.waitFor { AppearOfflineManager.callsAvailableOnThisDevice && !AppearOfflineManager.isLoading.value })
        compose.onNode(isToggleable()).assertIsOn().performClick()
        // Off: the choice is stored and the SIP registration token given up
        compose.onNode(isToggleable()).assertIsOff()
        assertFalse(AppearOfflineManager.getAppearOfflinePreference())
        assertTrue(AppHost.waitFor { SessionManager(AppHost.app).getSipRegisterToken() == null })
    }
}
