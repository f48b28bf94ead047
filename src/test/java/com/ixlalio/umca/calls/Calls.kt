package com.ixlalio.umca.calls

import androidx.compose.ui.test.junit4.ComposeTestRule
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue

/** Signs anna in and waits for the softphone's registration. */
fun ComposeTestRule.signInForCalls() {
    signIn()
    assertTrue(AppHost.waitFor { AmsipTask.registered().isNotEmpty() })
}
