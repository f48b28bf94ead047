/*
 * Opens contact details from the contacts list in three cases. The first is a contact with
 * numbers, an e-mail address, calls and a voice message that gets played. The second is a group
 * call whose details name who it was forwarded to. The third is a favourite written straight into
 * UcServer's store. Each test signs in, waits for the list to load, and clicks the first clickable
 * node with the wanted text, since the same text also appears in nodes that are not clickable.
 */
package com.ixlalio.umca.main

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.UcServer
import stubs.UcStore

@RunWith(RobolectricTestRunner::class)
class ContactDetailsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun contactDetailsShowTheContactAndTheirCallsAndPlayTheirMessage() {
        val main = compose.signIn()
        compose.onNodeWithText("Contacts").performClick()
        assertTrue(compose.shows("David Evans"))
        // [0] picks the first clickable match, as the name can appear more than once.
        compose.onAllNodes(hasText("David Evans") and hasClickAction())[0].performClick()
        // The contact's numbers and e-mail address from the server and their calls and voice messages from the journal
        assertTrue(compose.shows("+4930555204") && compose.shows("+49170000204") && compose.shows("david@example.test"))
        assertTrue(compose.shows("Incoming call") && compose.shows("Voicemail"))
        // The recorded message is downloaded and played (Robolectric's player is told its length, for a stream still open)
        DataSource.setFileDescriptorTransform { fd, _ -> "open=${fd.valid()}" }
        // Registers media info of 3000 ms for the "open=true" key, so a still-open downloaded
        // stream can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("open=true"), ShadowMediaPlayer.MediaInfo(3_000, 0))
        compose.onNodeWithText("Voicemail").performClick()
        // ViewModelProvider on the activity returns the activity's existing MediaPlayerViewModel
        // if one was created there, and that is the instance the test reads.
        val player = ViewModelProvider(main as ComponentActivity)[MediaPlayerViewModel::class.java]
        // A duration of 3000 matches the MediaInfo registered above, which shows the player
        // prepared the downloaded stream.
        assertTrue(AppHost.waitFor { player.uiState.value.let { it.isPlaying && it.duration == 3_000L } })
    }
}

@RunWith(RobolectricTestRunner::class)
class GroupCallDetailsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aGroupCallsDetailsShowWhoTheCallWasForwardedTo() {
        compose.signIn()
        compose.onNodeWithText("Contacts").performClick()
        // Typing into the search field narrows the list so the contact can be found.
        compose.onNode(hasSetTextAction() and hasContentDescription("Search")).performTextInput("Taxi")
        assertTrue(compose.shows("Taxi Central"))
        compose.onAllNodes(hasText("Taxi Central") and hasClickAction())[0].performClick()
        // Call 107 rang anna's group Sales and Ben took it
        val groupCall = hasText("Answered by Ben Carter", substring = true)
        // Polls with a substring match, because the answered-by text is part of a longer string.
        assertTrue(AppHost.waitFor { compose.onAllNodes(groupCall).fetchSemanticsNodes().isNotEmpty() })
        compose.onNode(groupCall).performClick()
        // The value shown after the "Forwarded to" label
        fun forwardedTo(): String? = compose.onNode(hasText("Forwarded to", substring = true)).fetchSemanticsNode().let { label ->
            label.parent!!.children.let { it[it.indexOfFirst { node -> node.id == label.id } + 1] }.config.getOrNull(SemanticsProperties.Text)?.joinToString()
        }
        // forwardedTo takes the label node, then the sibling right after it in its parent's
        // children, and joins that node's Text values. runCatching turns a missing label or
        // sibling into false, so waitFor keeps polling while the details load.
        assertTrue(AppHost.waitFor { runCatching { forwardedTo() == "Ben Carter" }.getOrDefault(false) })
    }
}

@RunWith(RobolectricTestRunner::class)
class FavouriteDetailsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aFavouriteWithAPlainInternalNumberShowsThatNumberInItsDetails() {
        compose.signIn()
        val anna = UcServer.store.person("anna")
        // The favourite is added to the store directly, not through the app. nextId gives it a
        // fresh id, and "200" is the plain number its details must show.
        anna.favorites += UcStore.Favorite(UcServer.store.nextId(), null, anna.favorites.size + 1, "200", "Reception", false, false)
        compose.onNodeWithText("Contacts").performClick()
        assertTrue(compose.shows("Reception"))
        compose.onAllNodes(hasText("Reception") and hasClickAction())[0].performClick()
        // Both the label and the number must appear in the favourite's details.
        assertTrue(compose.shows("Phone number") && compose.shows("200"))
    }
}
