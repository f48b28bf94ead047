package com.ixlalio.umca.coligo

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
class ColigoRecentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStubs() = AppHost.startStubs()

    @After
    fun stopStubs() = AppHost.stopStubs()

    @Test
    fun recentsListTheGridCallHistoryAndAPortalVoicemailPlays() {
        val played = mutableListOf<DataSource>() // the device's decoder: any audio file plays for 18 s
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(18_000, 0) }
        ColigoSession.openMain(compose)
        compose.onNodeWithText("Recents").performClick()
        compose.onNodeWithText("Clear filters").performClick()
        AppHost.waitFor { compose.onAllNodes(hasTextPart("Outgoing call")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTextPart("Outgoing call · Answered by Clara Diaz")).assertExists()
        compose.onNode(hasTextPart("Incoming call")).assertExists()
        compose.onNode(hasTextPart("Voicemail · 18s")).performClick()
        compose.onNodeWithContentDescription("Play").performClick()
        assertTrue(AppHost.waitFor { compose.onAllNodes(hasContentDescription("Pause")).fetchSemanticsNodes().isNotEmpty() })
        assertTrue(PortalServer.received.any { it.user == "anna" && it.what == "voicemail/7001/audio" })
        assertEquals(1, played.size)
    }

    private fun hasTextPart(text: String) = hasText(text, substring = true)
}
