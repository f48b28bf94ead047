/*
 * Signs in, opens David Evans's voicemail from Recents and checks that it plays with the length
 * the media info provider gives. It also checks that the server records it as viewed, that its
 * transcript shows, and that a swipe deletes it on the server. Player state comes from the
 * activity's MediaPlayerViewModel, server state from anna's voicemails in UcServer's store.
 */
package com.ixlalio.umca.main

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonNull
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.UcServer

@RunWith(RobolectricTestRunner::class)
class VoicemailTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Re-reads the store on each call, so waits see the message disappear. It returns null once no
     * voicemail with CallId 104 is left.
     */
    private fun voicemail() = UcServer.store.person("anna").voicemails.firstOrNull { it["CallId"].asInt == 104 }

    @Test
    fun aVoicemailPlaysIsMarkedSeenShowsItsTranscriptAndIsDeleted() {
        UcServer.reset()
        // Robolectric's player decodes nothing: it is told how long the downloaded message is.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(61_000, 0) }
        val main = compose.signIn()
        compose.onNodeWithText("Recents").performClick()
        // Requires both the caller's name and text containing "Voicemail •", so it picks the
        // voicemail row and not another row with that name.
        val row = hasText("David Evans") and hasText("Voicemail •", substring = true)
        // onNode fails when nothing matches, so the wait ensures the row exists before it is
        // clicked.
        assertTrue(AppHost.waitFor { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() })
        compose.onNode(row).performClick()
        // The downloaded message plays
        val player = ViewModelProvider(main as ComponentActivity)[MediaPlayerViewModel::class.java]
        // 61_000L is the 61_000 ms the media info provider reports, as a Long.
        assertTrue(AppHost.waitFor { player.uiState.value.let { it.isPlaying && it.duration == 61_000L } })
        // ViewedAt counts as set only when the key is present and not JSON null.
        assertTrue(AppHost.waitFor { voicemail()!!["ViewedAt"].let { it != null && it != JsonNull.INSTANCE } })
        // Its transcript, from the server
        compose.onNodeWithText("Transcription").performClick()
        assertTrue(compose.shows("Hi Anna, this is David. Please call me back about the offer."))
        compose.onNodeWithContentDescription("Back").performClick()
        // Same swipe as in the recents test, from the row's right edge to 800 px past its left
        // edge.
        compose.onNode(row).performTouchInput { swipeLeft(centerRight.x, centerLeft.x - 800f) }
        compose.waitForIdle()
        // Passes once the store holds no voicemail with CallId 104.
        assertTrue(AppHost.waitFor { voicemail() == null })
    }
}
