package com.ixlalio.umca.calls

import androidx.compose.ui.test.junit4.ComposeTestRule
import com.beldanix.amsip.AmsipTask
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import stubs.GridServer

/**
 * Signs anna in and waits for the softphone's registration. Her grid tenant is not a "smart mobile app" one: with
 * that setting (the grid seed has it) the app hands calls to the grid and stops using its softphone.
 */
fun ComposeTestRule.signInForCalls() {
    GridServer.state.user("anna")!!.settings["smart_mobile_app"] = "no"
    signIn()
    assertTrue(AppHost.waitFor { AmsipTask.registered().isNotEmpty() })
}
