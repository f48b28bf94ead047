/*
 * Checks, under Robolectric, that the grid managers apply server pushes to both their in-memory
 * providers and the grid database. Each test builds a manager and takes its channel callbacks from
 * listenerMap by event name. It feeds a full list and then diffs, built as Envelopes from JSON
 * text. It then polls the provider and the stored rows until both match the expected state. Diff
 * parts are sent one envelope at a time so their order is fixed. One test closes the database to
 * see storage failures reach the chat listeners as errors.
 */
package com.galvevik.vera.grid

import android.app.Application
import com.fasterxml.jackson.databind.ObjectMapper
import com.galvevik.vera.grid.chatroom.ChatListenerAdapter
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.ChatRoomProvider
import com.galvevik.vera.grid.database.DataManager
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.phoenix.Envelope
import com.galvevik.vera.grid.phoenix.IMessageCallback
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.PhonebookProvider
import com.galvevik.vera.grid.roster.RosterGroup
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.settings.SettingsState
import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.galvevik.vera.grid.settings.SettingsStateProviderCallback
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.utils.LinkingUtils
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Full lists and then added/updated/removed diffs, handed to each manager's channel callbacks as its channel hands
 * them on, change what the app reads: the provider's data and the rows stored in the grid database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GridDiffTest {
    /**
     * This mapper only turns JSON text into the tree that an Envelope carries as payload.
     */
    private val json = ObjectMapper()
    /**
     * JUnit builds a new instance for each test, so every test gets three fresh random ids for its
     * users, contacts, groups or rooms.
     */
    private val a = UUID.randomUUID().toString()
    private val b = UUID.randomUUID().toString()
    private val c = UUID.randomUUID().toString()

    /**
     * Runs before each test and opens the database on the Robolectric application, so the managers
     * can store rows and stored can read them back.
     */
    @Before
    fun openDatabase() = DataManager.FILESYSTEM.onContextCreate(RuntimeEnvironment.getApplication())

    /**
     * Wraps a JSON payload in an Envelope. The tests call the chosen callback directly, so the
     * topic and event fields do not route it.
     */
    private fun envelope(payload: String) = Envelope("topic", "event", json.readTree(payload), null)

    /** The models of one table as stored, keyed by [id] (read off the main thread, as Room demands). */
    private fun <T : PersistableModel> stored(table: String, make: () -> T, id: (T) -> String?): Map<String?, T> =
        CompletableFuture.supplyAsync { DataManager.FILESYSTEM.select(table) }.get()
            .map { make().also { m -> m.populateWithData(it) } }.associateBy(id)

    /**
     * Builds one chat member entry keyed by user id, ready to splice into a members object.
     * member("u1") gives "u1":{"user_id":"u1","role":"member","status":"present"}.
     */
    private fun member(id: String) = """"$id":{"user_id":"$id","role":"member","status":"present"}"""

    /**
     * Returns the rooms the chat provider holds right now, keyed by chat id. The map is empty
     * while the provider has none.
     */
    private fun rooms() = ChatRoomProvider.INSTANCE.get()?.chatRooms.orEmpty().associateBy { it.chatId }

    /**
     * Hands each part to the manager's diff callback as a diff of its own. (Added and updated in one diff are applied
     * in the HashMap order of DiffResult's DIFF_TYPE keys, which varies from run to run.)
     */
    private fun diffs(callback: IMessageCallback, vararg parts: String) = parts.forEach { callback.onMessage(envelope("{$it}")) }

    /** Runs [check] until it passes or 5 s are gone: the managers apply events on their own threads. */
    private fun eventually(check: () -> Unit) {
        // The deadline is five seconds after the first try. Each failing check before it is
        // retried after 50 ms.
        val end = System.currentTimeMillis() + 5000
        // Only an AssertionError is caught and retried; any other exception ends the test at once.
        // After the deadline, the last AssertionError is rethrown.
        while (true) try { return check() } catch (e: AssertionError) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(50) }
    }

    @Test
    fun rosterUserDiffChangesTheRoster() {
        // The full roster sets the starting state: users a and b, both members of group g1, and a
        // with a job title.
        val manager = RosterManager()
        val on = manager.listenerMap
        on["roster_full"]!!.onMessage(envelope("""{"users":{
            "$a":{"user_id":"$a","displayname":"Anna","presence_code":"online","job_title":"Sales"},
            "$b":{"user_id":"$b","displayname":"Ben","presence_code":"offline"}},
            "groups":{"g1":{"group_id":"g1","name":"Online","type":"online"}},
            "members":{"g1$a":{"user_id":"$a","group_id":"g1"},"g1$b":{"user_id":"$b","group_id":"g1"}},
            "non_user_extensions":{}}"""))
        // Adds user c, sets a's presence to busy and a nested call_activity.state to ringing,
        // removes b, and removes only a's job_title. A one-element path removes a whole entry, and
        // a longer path removes one field of it.
        diffs(on["user_diff"]!!,
            """"added":[{"path":["$c"],"value":{"user_id":"$c","displayname":"Clara","presence_code":"online"}}]""",
            """"updated":[{"path":["$a","presence_code"],"value":"busy"},{"path":["$a","call_activity","state"],"value":"ringing"}]""",
            """"removed":[["$b"],["$a","job_title"]]""")
        // Re-read on every try of eventually rather than captured once.
        val users = { manager.roster?.users.orEmpty().associateBy { it.id } }
        // The same checks run on the roster in memory and on the models rebuilt from the roster
        // user table.
        eventually { for (read in listOf(users(), stored(RosterUser.ROSTER_USER_DB_NAME, ::RosterUser) { it.id })) {
            // b is gone, c was added and a was kept, so exactly a and c remain.
            assertEquals(setOf(a, c), read.keys)
            assertEquals("busy", read[a]!!.presence)
            // The nested path segments call_activity and state are read back as one dot-joined
            // field name.
            assertEquals("ringing", read[a]!!.getFieldValue("call_activity.state"))
            // Removing the single field leaves the rest of user a in place, as the presence check
            // above shows.
            assertNull(read[a]!!.getFieldValue(RosterUser.JOB_TITLE))
            assertEquals("Clara", read[c]!!.name)
        } }
    }

    @Test
    fun phonebookContactDiffChangesTheContacts() {
        // The full phonebook has contacts a and b in shared group pb, each with a name and phone
        // number in its data object.
        val on = PhonebookManager().listenerMap
        on["phonebook_full"]!!.onMessage(envelope("""{"groups":{"pb":{"group_id":"pb","name":"Shared","type":"shared"}},
            "members":{"pb$a":{"contact_id":"$a","group_id":"pb"},"pb$b":{"contact_id":"$b","group_id":"pb"}},
            "contacts":{"$a":{"contact_id":"$a","main_group_id":"pb","data":{"first_name":"Dr.","last_name":"Weber","phoneNumber":"+4989123"}},
                        "$b":{"contact_id":"$b","main_group_id":"pb","data":{"first_name":"Eva","last_name":"Kim","phoneNumber":"+4930111"}}}}"""))
        // Changes go into the nested data object. Path [a, data, last_name] updates one field, and
        // [a, data, phoneNumber] removes one; [b] removes the whole contact.
        diffs(on["contact_diff"]!!,
            """"added":[{"path":["$c"],"value":{"contact_id":"$c","main_group_id":"pb","data":{"first_name":"Ida","last_name":"Berg","phoneNumber":"+4940222"}}}]""",
            """"updated":[{"path":["$a","data","last_name"],"value":"Weber-Roth"}]""",
            """"removed":[["$b"],["$a","data","phoneNumber"]]""")
        // Contacts from the provider, keyed by their ID value.
        val contacts = { PhonebookProvider.INSTANCE.get()?.contacts.orEmpty().associateBy { it.getValue(PhonebookContact.ID) } }
        eventually { for (read in listOf(contacts(), stored(PhonebookContact.PHONEBOOK_CONTACT_DB_NAME, ::PhonebookContact) { it.getValue(PhonebookContact.ID) })) {
            assertEquals(setOf(a, c), read.keys)
            assertEquals("Weber-Roth", read[a]!!.getData(PhonebookContact.DATA_LAST_NAME))
            // Updating last_name leaves first_name as it was in the full list.
            assertEquals("Dr.", read[a]!!.getData(PhonebookContact.DATA_FIRST_NAME))
            // The removed phone number reads back as null.
            assertNull(read[a]!!.getData(PhonebookContact.DATA_PHONE_NUMBER))
            assertEquals("Ida", read[c]!!.getData(PhonebookContact.DATA_FIRST_NAME))
            // The added contact c is stored with its whole data object, phone number included.
            assertEquals("+4940222", read[c]!!.getData(PhonebookContact.DATA_PHONE_NUMBER))
        } }
    }

    @Test
    fun phonebookMemberRemovalLeavesOtherContactsGroups() {
        val on = PhonebookManager().listenerMap
        // Ids as the server counts them out; a member id is the group id followed by the contact id
        on["phonebook_full"]!!.onMessage(envelope("""{"groups":{"pb-1":{"group_id":"pb-1","name":"Shared","type":"shared"},
            "pb-12":{"group_id":"pb-12","name":"Team","type":"private"}},
            "members":{"pb-12c-1":{"contact_id":"c-1","group_id":"pb-12"},"pb-1c-12":{"contact_id":"c-12","group_id":"pb-1"}},
            "contacts":{"c-1":{"contact_id":"c-1","main_group_id":"pb-12","data":{"first_name":"Olga","last_name":"Lind","phoneNumber":"+4940333"}},
                        "c-12":{"contact_id":"c-12","main_group_id":"pb-1","data":{"first_name":"Paul","last_name":"Roth","phoneNumber":"+4940444"}}}}"""))
        // Removes only the membership of c-12 in pb-1. The expectations below fail if the removal
        // also touched pb-12 or c-1.
        on["member_diff"]!!.onMessage(envelope("""{"removed":[["pb-1c-12"]]}"""))
        val contacts = { PhonebookProvider.INSTANCE.get()?.contacts.orEmpty().associateBy { it.getValue(PhonebookContact.ID) } }
        eventually { for (read in listOf(contacts(), stored(PhonebookContact.PHONEBOOK_CONTACT_DB_NAME, ::PhonebookContact) { it.getValue(PhonebookContact.ID) })) {
            // c-12 is left with an empty group list, not null, once its only membership is gone.
            assertEquals(listOf<String>(), read["c-12"]?.groups)
            // c-1 keeps pb-12, even though pb-12 and its member id both start with pb-1.
            assertEquals(listOf("pb-12"), read["c-1"]?.groups)
        } }
    }

    @Test
    fun settingsDiffRemovesEverySettingItNames() {
        // Three starting settings; the diff later removes two of them and must leave the display
        // name.
        val state = SettingsState().apply {
            setValue(SettingsState.DISPLAY_NAME, "Anna")
            setValue(SettingsState.AREA_CODE, "30")
            setValue(SettingsState.COUNTRY_ID, "DE")
        }
        // Completed by the provider's callback. onError completes it with an AssertionError, which
        // get then rethrows wrapped.
        val saved = CompletableFuture<Unit>()
        SettingsStateProvider.INSTANCE.replaceSettings(state, object : SettingsStateProviderCallback {
            override fun onSuccess(settingsState: SettingsState?) { saved.complete(Unit) }
            override fun onError() { saved.completeExceptionally(AssertionError("settings not stored")) }
        })
        // Waiting here keeps the diff from running before the starting settings are stored.
        saved.get()
        // The removed paths name settings by their server keys, areacode and country_id.
        SettingsManager().listenerMap["settings_diff"]!!.onMessage(envelope("""{"removed":[["areacode"],["country_id"]]}"""))
        // Every stored settings model is keyed as "row", so the map keeps the last row read. The
        // provider's settings must not be null by then.
        eventually { for (read in listOf(SettingsStateProvider.INSTANCE.settings!!, stored(SettingsState.SETTINGS_DB_NAME, ::SettingsState) { "row" }["row"]!!)) {
            assertNull(read.getValue(SettingsState.AREA_CODE))
            assertNull(read.getValue(SettingsState.COUNTRY_ID))
            // A setting the diff does not name stays as it was.
            assertEquals("Anna", read.getValue(SettingsState.DISPLAY_NAME))
        } }
    }

    @Test
    fun settingsDiffAddingALinkWhileNoneIsStoredStoresTheLink() {
        // Initialised before the diff; this test starts with no link stored.
        DataStoreManager.init(RuntimeEnvironment.getApplication())
        // Adds entry dev-1 under msubs_umc. Its strategy value, gsm-first, is what the connection
        // type must read afterwards.
        SettingsManager().listenerMap["settings_diff"]!!.onMessage(envelope("""{"added":[{"path":["msubs_umc","dev-1"],
            "value":{"name":"Anna's phone","strategy":"gsm-first","umc_channel":"dev-1"}}]}"""))
        // Checked once without eventually, so the link must already be stored when onMessage
        // returns.
        assertEquals("gsm-first", LinkingUtils.getConnectionType())
    }

    @Test
    fun chatRoomDiffChangesTheChatList() {
        val on = ChatManager().listenerMap
        // The starting list has private room a named Support, with favourite and mute false, and
        // direct room b with one unread message.
        on["meeting_list"]!!.onMessage(envelope("""{
            "$a":{"type":"private","role":"admin","meta":{"name":"Support"},"members":{${member("u1")}},
                  "properties":{"favorite":false,"mute":false},"unread_messages":0},
            "$b":{"type":"direct","role":"member","meta":{},"members":{${member("u1")},${member("u2")}},"unread_messages":1}}"""))
        // Adds public room c with three unread messages, renames a, marks a as favourite and
        // removes b, each as its own diff.
        diffs(on["meeting_diff"]!!,
            """"added":[{"path":["$c"],"value":{"type":"public","role":"member","meta":{"name":"Town hall"},
                      "members":{${member("u1")}},"properties":{"favorite":false,"mute":false},"unread_messages":3}}]""",
            """"updated":[{"path":["$a","meta","name"],"value":"Support team"},{"path":["$a","properties","favorite"],"value":true}]""",
            """"removed":[["$b"]]""")
        eventually { for (read in listOf(rooms(), stored(ChatRoom.CHAT_DB_NAME, ::ChatRoom) { it.chatId })) {
            assertEquals(setOf(a, c), read.keys)
            assertEquals("Support team", read[a]!!.chatName)
            // The server's properties.favorite is read back as favourite.
            assertTrue(read[a]!!.favourite)
            assertEquals("Town hall", read[c]!!.chatName)
            assertEquals(3, read[c]!!.unreadMessageCount)
            // c was added with favorite false in its properties and reads back false.
            assertFalse(read[c]!!.favourite)
        } }
    }

    @Test
    fun chatDiffsThatCannotBeStoredAreReportedAsErrors() {
        val manager = ChatManager()
        val on = manager.listenerMap
        on["meeting_list"]!!.onMessage(envelope("""{
            "$a":{"type":"private","role":"admin","meta":{"name":"Support"},"members":{${member("u1")}},"unread_messages":0}}"""))
        // The database is still open here, so the test waits until room a is listed before closing
        // it.
        eventually { assertEquals(setOf(a), rooms().keys) }
        val errors = LinkedBlockingQueue<String>()
        // Only add and delete errors are recorded; the adapter's other callbacks keep their
        // defaults.
        manager.subscribe(object : ChatListenerAdapter() {
            override fun onChatAddError(error: GridError) { errors.add("add: " + error.errorMessage) }
            override fun onChatDeleteError(error: GridError) { errors.add("delete: " + error.errorMessage) }
        })
        DataManager.FILESYSTEM.onContextDestroy() // the database is closed, so no diff can be stored
        // The add goes before the remove as separate diffs, so the add error is expected first.
        diffs(on["meeting_diff"]!!, """"added":[{"path":["$c"],"value":{"type":"public","role":"member","meta":{"name":"Town hall"},
                  "members":{${member("u1")}},"unread_messages":3}}]""", """"removed":[["$a"]]""")
        // poll waits up to 10 s for each error. Each message names the store operation that
        // failed.
        assertEquals("add: insertChats() [ FAILURE ]", errors.poll(10, TimeUnit.SECONDS))
        assertEquals("delete: removeChats() [ FAILURE ]", errors.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun oneGroupDiffAddingAndRemovingKeepsTheAddedGroupAndDropsTheRemovedOne() {
        val manager = RosterManager()
        val on = manager.listenerMap
        // Groups a and b start in the roster with no members, so only the group rows change.
        on["roster_full"]!!.onMessage(envelope("""{"users":{"$a":{"user_id":"$a","displayname":"Anna","presence_code":"online"}},
            "groups":{"$a":{"group_id":"$a","name":"Sales","type":"private"},"$b":{"group_id":"$b","name":"Support","type":"private"}},
            "members":{},"non_user_extensions":{}}"""))
        // Here added and removed share one envelope, unlike the per-part diffs helper.
        diffs(on["group_diff"]!!, """"added":[{"path":["$c"],"value":{"group_id":"$c","name":"Field","type":"private"}}],"removed":[["$b"]]""")
        // Groups keyed by their ID field.
        val groups = { manager.roster?.groups.orEmpty().associateBy { it.getFieldValue(RosterGroup.ID) } }
        eventually { for (read in listOf(groups(), stored(RosterGroup.ROSTER_GROUP_DB_NAME, ::RosterGroup) { it.getFieldValue(RosterGroup.ID) })) {
            // Within one diff, a was untouched, b was removed and c was added.
            assertEquals(setOf(a, c), read.keys)
            assertEquals("Field", read[c]!!.getFieldValue(RosterGroup.NAME))
        } }
    }

    @Test
    fun oneChatDiffAddingAndRemovingKeepsTheAddedRoomAndDropsTheRemovedOne() {
        val on = ChatManager().listenerMap
        on["meeting_list"]!!.onMessage(envelope("""{
            "$a":{"type":"private","role":"admin","meta":{"name":"Support"},"members":{${member("u1")}},"unread_messages":0},
            "$b":{"type":"direct","role":"member","meta":{},"members":{${member("u1")},${member("u2")}},"unread_messages":1}}"""))
        // One envelope adds room c and removes room b, so both parts are applied from the same
        // diff.
        diffs(on["meeting_diff"]!!, """"added":[{"path":["$c"],"value":{"type":"public","role":"member","meta":{"name":"Town hall"},
                  "members":{${member("u1")}},"unread_messages":3}}],"removed":[["$b"]]""")
        eventually { for (read in listOf(rooms(), stored(ChatRoom.CHAT_DB_NAME, ::ChatRoom) { it.chatId })) {
            assertEquals(setOf(a, c), read.keys)
            assertEquals("Town hall", read[c]!!.chatName)
        } }
    }

    @Test
    fun aChatAddedWithADeletedLastMessageShows() {
        val on = ChatManager().listenerMap
        on["meeting_list"]!!.onMessage(envelope("""{
            "$a":{"type":"private","role":"admin","meta":{"name":"Support"},"members":{${member("u1")}},"unread_messages":0}}"""))
        // the new chat's last message was deleted: its content carries no message_data
        diffs(on["meeting_diff"]!!,
            """"added":[{"path":["$c"],"value":{"type":"public","role":"member","meta":{"name":"Town hall"},
                      "members":{${member("u1")}},"unread_messages":0,
                      "last_message":{"message_id":"m7","created_at":"2026-01-05T10:00:00.000000Z","from":"u1","flags":["deleted"],
                                      "content":{"type":"message","data":{"message_type":"text","local_id":"$b"}}}}}]""")
        // The room whose last message is marked deleted must still be listed and stored under its
        // name.
        eventually { for (read in listOf(rooms(), stored(ChatRoom.CHAT_DB_NAME, ::ChatRoom) { it.chatId })) {
            assertEquals(setOf(a, c), read.keys)
            assertEquals("Town hall", read[c]!!.chatName)
        } }
    }
}
