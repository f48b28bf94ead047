/*
 * Checks the softphone's SIP registration after sign-in. The user part of the one registered
 * address, the text between sip: and @, must map back through Tokens.sipUserId to the seeded
 * user's id.
 */
package com.ixlalio.umca.calls

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Tokens
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun softphoneRegistersWithTheSipRegisterTokenAfterSignIn() {
        compose.signInForCalls()
        // single() fails the test unless there is exactly one registration. The two substring
        // calls cut the user part out of the address.
        val registerId = AmsipTask.registered().single().substringAfter("sip:").substringBefore('@')
        assertEquals(UcServer.store.person("anna").userId, Tokens.sipUserId(registerId))
    }
}
