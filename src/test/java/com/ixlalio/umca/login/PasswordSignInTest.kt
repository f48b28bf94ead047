package com.ixlalio.umca.login

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class PasswordSignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun stop() = AppHost.stopStubs()

    @Test
    fun newUserSignsInWithTheServerAddressAndPassword() {
        org.robolectric.shadows.ShadowLog.stream = System.out //DEBUG
        UcServer.reset()
        assertTrue(compose.signIn() is SwyxMainActivity)
        assertTrue(UcServer.logins.any { it.username == "anna" && it.ok })
    }
}
