package com.ixlalio.umca.login

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umca.host.signIn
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

    @Test
    fun newUserSignsInWithTheServerAddressAndPassword() {
        UcServer.reset()
        assertTrue(compose.signIn() is SwyxMainActivity)
        assertTrue(UcServer.logins.any { it.username == "anna" && it.ok })
    }
}
