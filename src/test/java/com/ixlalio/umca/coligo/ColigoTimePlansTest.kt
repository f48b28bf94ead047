package com.ixlalio.umca.coligo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GridServer

@RunWith(RobolectricTestRunner::class)
class ColigoTimePlansTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() = AppHost.startStubs()

    @After
    fun stopStubs() = AppHost.stopStubs()

    @Test
    fun aTimePlanOverrideIsSetFromTheSettings() {
        ColigoSession.openMain(compose)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Numbering plans").performClick()
        compose.onNodeWithText("Head office").performClick()
        compose.onNodeWithText("Nights and weekends").performClick()
        assertTrue(AppHost.waitFor { GridServer.state.sites.single().override == "Closed" })
    }
}
