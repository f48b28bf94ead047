/*
 * Checks the recents list that is built from the grid's call history and the portal's voicemail.
 * The media player shadow records every data source it is given and reports 18 s for each one. So
 * the played list counts the plays, and the voicemail row reads 18s. The second test changes a
 * stub setting before sign-in and expects the summaries filter to be on.
 */
package com.ixlalio.umca.coligo

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixlalio.umca.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.GridServer
import stubs.PortalServer

class ColigoRecentsTest : ColigoTest() {
    @Test
    fun recentsListTheGridCallHistoryAndAPortalVoicemailAndRecordingPlay() {
        val played = mutableListOf<DataSource>() // the device's decoder: any audio file plays for 18 s
        // MediaInfo takes the duration in milliseconds and then the preparation delay, here 18 000
        // and 0.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(18_000, 0) }
        openMain()
        compose.onNodeWithText("Recents").performClick()
        assertTrue(AppHost.waitFor { shown("Outgoing call · Answered by Clara Diaz") && shown("Incoming call") })
        // A substring match, because the row's text holds more than the type and the duration.
        compose.onNode(hasText("Voicemail · 18s", substring = true)).performClick()
        compose.onNodeWithContentDescription("Play").performClick()
        assertTrue(AppHost.waitFor { shown(hasContentDescription("Pause")) })
        assertTrue(PortalServer.received.any { it.user == "anna" && it.what == "voicemail/7001/audio" })
        // By this point only the voicemail has been played.
        assertEquals(1, played.size)
        assertTrue(shown(hasContentDescription("AI assistant"))) // anna's grid settings: shomi_enabled, callrecording_self_listen
        compose.onNodeWithText("Play recording").performClick()
        assertTrue(AppHost.waitFor { played.size == 2 })
        assertTrue(PortalServer.received.any { it.user == "anna" && it.what == "recording/rec-anna-1/audio" })
    }
}

class ColigoSummariesTest : ColigoTest() {
    @Test
    fun aRecordedCallWithATranscriptIsListedUnderSummaries() {
        // Set before openMain so the stub already holds the setting when the app signs in.
        GridServer.state.user("anna")!!.settings["smart_mobile_app"] = "yes" // its recents open on the summaries
        openMain()
        compose.onNodeWithText("Recents").performClick()
        assertTrue(AppHost.waitFor { shown("Outgoing call · Answered by Clara Diaz") })
        assertTrue(shown("Summaries") && !shown("Incoming call")) // the filter is on: Ben's call has neither
    }
}
