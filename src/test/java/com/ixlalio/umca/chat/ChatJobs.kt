/*
 * Runs the chat features against the stub grid server, with each job in its own subclass of one
 * shared base. The base holds the Compose rule and the helpers all jobs share: signing in and
 * reaching the contacts or messages tab, waiting for text, clicking through to the next activity,
 * ticking colleagues and opening chat details. Each test drives the UI and then checks
 * GridServer.state, the rooms, members, messages and files the server holds. Some tests instead
 * push server events in and wait for them to show.
 */
package com.ixlalio.umca.chat

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.core.content.FileProvider
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.messaging.RemoteMessage
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatCreationActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoChatDetailsActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.services.AppService
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umca.App
import com.ixlalio.umca.host.AppHost
import com.ixlalio.umca.host.signIn
import com.ixlalio.umca.notifications.SwyxFirebaseMessagingService
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GridServer
import stubs.GridState

/** The chat jobs, one class each: every job runs in a fresh process, signed in as Anna. */
@RunWith(RobolectricTestRunner::class)
abstract class ChatJob {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The getter looks the room up in the server's state on every read, so changes a test makes to
     * the seeded room are seen. The !! fails at once if the seed lacks the room.
     */
    val support get() = GridServer.state.rooms[SUPPORT]!!

    /**
     * Because substring is true, any node whose text contains the given text counts. The Boolean
     * comes from AppHost.waitFor, and callers assert it.
     */
    fun shown(text: String) = AppHost.waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Signed in, past the first start's tour, connected to the grid, on the contacts tab (it caches the colleagues new chats offer). */
    fun signedIn() {
        compose.signIn()
        // The three buttons are clicked in this order, one per page of the tour. A button that is
        // missing fails its click.
        listOf("Start", "Next", "Let's go").forEach { compose.onNodeWithText(it).performClick() }
        // Waits until the stub server lists the signed-in user's id as connected. This is the only
        // wait in this file that is given its own limit, 30_000.
        assertTrue("grid connected", AppHost.waitFor(30_000) { ANNA in GridServer.connectedUsers() })
        compose.onNodeWithText("Contacts").performClick()
        // Seeing a seeded colleague shows that the contacts list has loaded before the job goes
        // on.
        assertTrue(shown("David Evans"))
    }

    /**
     * Jobs that begin in the chat list use this helper, and jobs that begin at contacts call
     * signedIn alone.
     */
    fun openChatsTab() {
        signedIn()
        compose.onNodeWithText("Messages").performClick()
    }

    /**
     * Clicks the first node showing the text and returns the activity that the click starts.
     * Waiting for peekNextStartedActivity first keeps followStartedActivity from running before
     * the start is queued. cast throws ClassCastException if a different activity opened.
     */
    fun <T : Activity> click(text: String, next: Class<T>): T {
        assertTrue(shown(text))
        compose.onAllNodesWithText(text).onFirst().performClick()
        assertTrue(AppHost.waitFor { shadowOf(AppHost.app).peekNextStartedActivity() != null })
        return next.cast(AppHost.followStartedActivity())
    }

    /** Ticks a colleague in a list of colleagues with check boxes. */
    fun pick(name: String) {
        // The row is matched by its text together with a toggleable child, so a name shown
        // elsewhere without a check box is not clicked. onNode then needs exactly one such row.
        val row = hasText(name) and hasAnyChild(isToggleable())
        assertTrue(AppHost.waitFor { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() })
        compose.onNode(row).performClick()
    }

    /** The details button in the open chat's title bar. */
    fun openDetails(): ColigoChatDetailsActivity {
        // Waits for the room's title, then clicks the last clickable node beside it. The as cast
        // fails if the click opens some other activity.
        assertTrue(shown("Support team"))
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Support team"))).onLast().performClick()
        return AppHost.followStartedActivity() as ColigoChatDetailsActivity
    }

    /**
     * These are the ids of the seeded users and the support room as the stub server knows them.
     * Tests compare them with room member keys, message senders and chat ids.
     */
    companion object {
        const val ANNA = "5a1e0001-0000-4000-8000-000000000001"
        const val BEN = "5a1e0001-0000-4000-8000-000000000002"
        const val CLARA = "5a1e0001-0000-4000-8000-000000000003"
        const val DAVID = "5a1e0001-0000-4000-8000-000000000004"
        const val SUPPORT = "7c0a0001-0000-4000-8000-000000000002"
    }
}

/**
 * Checks the seeded chat list and its unread badges.
 */
class ChatListTest : ChatJob() {
    @Test
    fun chatsTabListsTheSeededChats() {
        openChatsTab()
        assertTrue(shown("Support team"))
        assertTrue(shown("Great, see you at the sales meeting."))
        // unread counts: Ben's last message is unread, the support team's are all read
        assertEquals(1, compose.onAllNodes(hasText("Ben Carter") and hasText("1")).fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodes(hasText("Support team") and hasText("1")).fetchSemanticsNodes().size)
    }
}

/**
 * Sends a text into the support room, then shows one received from the server.
 */
class ChatMessagingTest : ChatJob() {
    @Test
    fun aTextSentArrivesAndOneReceivedShows() {
        openChatsTab()
        click("Support team", ColigoMessagesActivity::class.java)
        assertTrue(shown("I will roll it out tomorrow."))
        // The last node that accepts text is taken as the message field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Lunch at noon?")
        compose.onNodeWithContentDescription("Send").performClick()
        // The server is read, not the screen: the last stored message must hold the text in its
        // data's text field.
        assertTrue(AppHost.waitFor { support.messages.last().data?.get("text")?.asText() == "Lunch at noon?" })
        assertEquals(ANNA, support.messages.last().from)
        // The server pushes a message from another member, which must then appear on the open
        // screen.
        GridServer.sendChatMessage(CLARA, SUPPORT, "Yes, at the usual place.")
        assertTrue(shown("Yes, at the usual place."))
    }
}

/**
 * Opening a colleague's details and tapping New message must create a direct room holding just the
 * signed-in user and that colleague, and open it.
 */
class ChatFromContactTest : ChatJob() {
    @Test
    fun messageOnAColleaguesDetailsOpensADirectChat() {
        signedIn()
        compose.onAllNodesWithText("David Evans").onFirst().performClick()
        val chat = click("New message", ColigoMessagesActivity::class.java)
        // single fails if the tap created no direct room with that member, or more than one.
        val room = GridServer.state.rooms.values.single { it.type == "direct" && DAVID in it.members }
        assertEquals(setOf(ANNA, DAVID), room.members.keys)
        assertEquals(room.id, chat.chatId)
    }
}

/**
 * Checks that scrolling up in a room loads older history from the server.
 */
class ChatHistoryTest : ChatJob() {
    @Test
    fun olderHistoryLoads() {
        (1..25).forEach { GridServer.sendChatMessage(CLARA, SUPPORT, "Note $it."); Thread.sleep(2) }
        // Records the newest note as read by the signed-in user before the app loads the room.
        support.lastRead[ANNA] = support.messages.last().id
        openChatsTab()
        click("Support team", ColigoMessagesActivity::class.java)
        assertTrue(shown("Note 25."))
        // Counts the history requests so far. The last assert needs a later one.
        val pages = GridServer.received(GridServer.ROOM, "chat:history").size
        assertTrue(compose.onAllNodesWithText("The new firmware", substring = true).fetchSemanticsNodes().isEmpty())
        // The swipe runs inside the waited condition, so each check swipes again before looking
        // for the seeded text. swipeDown drags the list down to reveal the messages above.
        assertTrue(AppHost.waitFor {
            compose.onAllNodes(hasScrollAction()).onLast().performTouchInput { swipeDown() }
            compose.onAllNodesWithText("The new firmware", substring = true).fetchSemanticsNodes().isNotEmpty()
        })
        assertTrue(GridServer.received(GridServer.ROOM, "chat:history").size > pages)
    }
}

class ChatHistoryImageTest : ChatJob() {
    @Test
    fun historyWithAnImageThatCarriesNoSizeLoads() {
        // another client's image whose data carries a file id and type but no size
        val image = ObjectMapper().createObjectNode().put("file_service_id", "f-elsewhere").put("type", "image/png")
        // The image message goes straight into server state. It takes the last message's createdAt
        // and a random UUID as its second field.
        support.messages += GridState.Msg("m-image", UUID.randomUUID().toString(), CLARA, support.messages.last().createdAt, "image", image)
        // A plain message follows, so the image is not the room's last message.
        GridServer.sendChatMessage(CLARA, SUPPORT, "That was the rack.")
        openChatsTab()
        click("Support team", ColigoMessagesActivity::class.java)
        // Seeing the seeded text shows that the room's history still renders around the image that
        // has no size.
        assertTrue(shown("The new firmware"))
    }
}

/**
 * Checks that a picked image is uploaded to the room and shown.
 */
class ChatImageTest : ChatJob() {
    @Test
    fun aPickedImageIsUploadedAndShows() {
        openChatsTab()
        val chat = click("Support team", ColigoMessagesActivity::class.java)
        // Seven bytes are written, matching the "7 B" the message must show.
        val image = File(AppHost.app.cacheDir, "beach.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        // The attach button is taken as the first clickable sibling of the text field labelled
        // Message.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction() and hasText("Message"))).onFirst().performClick()
        compose.onNodeWithText("Photos and videos").performClick()
        // The launch for the picker's result is captured, so the result can be sent back to that
        // same request.
        val picker = shadowOf(chat).nextStartedActivityForResult
        val uri = FileProvider.getUriForFile(chat, App.appAuthority, image)
        shadowOf(chat.contentResolver).registerInputStream(uri, image.inputStream()) // the picker's stream
        // RESULT_OK with the uri as data is what a picker returns after a pick.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(AppHost.waitFor { support.messages.last().type == "image" })
        // The uploaded file is looked up by the file_service_id the new message carries, and its
        // bytes must equal the picked file's.
        val file = GridServer.state.files[support.messages.last().data!!.get("file_service_id").asText()]!!
        assertArrayEquals(image.readBytes(), file.bytes)
        assertTrue(shown("7 B")) // the image message, with its size
    }
}

/**
 * Checks that a group chat named in the creation flow is created with the picked members.
 */
class ChatCreationTest : ChatJob() {
    @Test
    fun aNewGroupChatWithTwoMembersIsCreated() {
        openChatsTab()
        compose.onNodeWithContentDescription("New chat").performClick()
        AppHost.followStartedActivity() as ColigoChatCreationActivity
        // Two picks plus the signed-in user make up the three members checked below.
        pick("Ben Carter")
        pick("Clara Diaz")
        compose.onNodeWithText("Next").performClick()
        assertTrue(shown("Chat name"))
        compose.onNode(hasSetTextAction() and hasText("Chat name")).performTextInput("Launch")
        val chat = click("Start", ColigoMessagesActivity::class.java)
        // single needs exactly one room named Launch on the server.
        val room = GridServer.state.rooms.values.single { it.name == "Launch" }
        assertEquals(setOf(ANNA, BEN, CLARA), room.members.keys)
        assertEquals(room.id, chat.chatId)
    }
}

/**
 * Checks that a member is added from the chat details and then removed from the member list.
 */
class ChatDetailsTest : ChatJob() {
    @Test
    fun aMemberIsAddedAndRemovedInChatDetails() {
        // The signed-in user is raised to admin in the server's state before the app loads the
        // room.
        support.members[ANNA]!!.role = "admin"
        openChatsTab()
        click("Support team", ColigoMessagesActivity::class.java)
        val details = openDetails()
        compose.onNodeWithText("Add members").performClick()
        pick("Ben Carter")
        compose.onNodeWithText("Next").performClick()
        // The wait ends only when the server marks the new member present and the details screen
        // is finishing.
        assertTrue(AppHost.waitFor { support.members[BEN]?.status == "present" && details.isFinishing })
        details.windowManager.removeViewImmediate(details.window.decorView) // the finished screen's window goes, as the system's would
        // Details are opened anew, so the count reflects the member just added.
        openDetails()
        assertTrue(shown("4 members"))
        compose.onAllNodesWithText("4 members").onLast().performClick()
        // These are the bounds of the added member's row, used to find the remove button on the
        // same line.
        val ben = compose.onAllNodesWithText("Ben Carter").onLast().fetchSemanticsNode().boundsInRoot
        val removes = compose.onAllNodes(hasContentDescription("Remove member"))
        // Picks the remove button whose vertical centre lies between that row's top and bottom. If
        // none does, indexOfFirst gives -1 and the lookup fails.
        removes[removes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in ben.top..ben.bottom }].performClick()
        compose.onNodeWithText("OK").performClick()
        // The server keeps the member entry and only changes its status to left.
        assertTrue(AppHost.waitFor { support.members[BEN]?.status == "left" })
    }
}

/**
 * Checks that a chat push posts a notification whose tap opens the main activity and then that
 * chat.
 */
class ChatPushTapTest : ChatJob() {
    @Test
    fun aChatPushPostsANotificationThatOpensTheChat() {
        signedIn()
        AppHost.app.startService(Intent(AppHost.app, AppService::class.java)) // the background service InitializationService starts
        // The push body is a JSON string under the data key body. It names the chat service, gives
        // the room as meeting_id, and carries the sender and a text message.
        val body = """{"service":"chat","meeting_id":"$SUPPORT","from":"$CLARA","content":{"type":"message",
            "data":{"local_id":"p-1","message_type":"text","message_data":{"text":"Are you coming?"}}}}"""
        Robolectric.buildService(SwyxFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm").addData("body", body).build())
        val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        assertTrue(AppHost.waitFor { notifications.allNotifications.isNotEmpty() })
        // The notification's content intent is started directly. The main activity it opens must
        // then start the chat screen for the pushed room.
        val main = AppHost.start(shadowOf(notifications.allNotifications.last().contentIntent).savedIntent)
        assertTrue(main is SwyxMainActivity)
        val chat = AppHost.followStartedActivity() as ColigoMessagesActivity
        assertEquals(SUPPORT, chat.chatId)
    }
}

/**
 * Checks that the user's own message can be edited and then deleted through its long-press menu.
 */
class ChatEditTest : ChatJob() {
    @Test
    fun anOwnMessageIsEditedAndDeleted() {
        openChatsTab()
        click("Ben Carter", ColigoMessagesActivity::class.java)
        val direct = GridServer.state.rooms.values.first { it.type == "direct" && BEN in it.members }
        // own is the server's message object. The waits below read its data and flags as the app's
        // edits change them.
        val own = direct.messages.first { it.from == ANNA }
        assertTrue(shown("Yes, from ten."))
        // The menu is opened and used through semantics actions, not touch input.
        compose.onAllNodesWithText("Yes, from ten.").onLast().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("Edit").performSemanticsAction(SemanticsActions.OnClick) // an item of the message's menu
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Yes, from eleven.")
        compose.onNodeWithContentDescription("Send").performClick()
        // An edit must replace the stored text and add the edited flag.
        assertTrue(AppHost.waitFor { own.data?.get("text")?.asText() == "Yes, from eleven." && "edited" in own.flags })
        assertTrue(shown("Yes, from eleven."))
        assertTrue(shown("edited"))
        compose.onAllNodesWithText("Yes, from eleven.").onLast().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onAllNodesWithText("Delete").onLast().performSemanticsAction(SemanticsActions.OnClick)
        // A delete must clear the message's data and add the deleted flag. The text must also
        // leave the screen.
        assertTrue(AppHost.waitFor { own.data == null && "deleted" in own.flags })
        assertTrue(AppHost.waitFor { compose.onAllNodesWithText("Yes, from eleven.").fetchSemanticsNodes().isEmpty() })
    }
}

/**
 * Checks that typing in the chats tab's search field narrows the list by chat name.
 */
class ChatSearchTest : ChatJob() {
    @Test
    fun theChatsTabIsNarrowedByName() {
        openChatsTab()
        assertTrue(shown("Support team"))
        compose.onAllNodes(hasSetTextAction() and hasText("Search")).onLast().performTextInput("supp")
        // The chat whose preview reads Great, see you must drop out, while the support room stays.
        assertTrue(AppHost.waitFor { compose.onAllNodesWithText("Great, see you", substring = true).fetchSemanticsNodes().isEmpty() })
        assertTrue(shown("Support team"))
    }
}
