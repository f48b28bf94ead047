package com.ixlalio.umca.grid

import android.app.Application
import com.fasterxml.jackson.databind.ObjectMapper
import com.galvevik.vera.grid.database.DataManager
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.roster.DiffRosterMemberOperation
import com.galvevik.vera.grid.roster.RosterMapper
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.diff.DiffResult
import com.google.gson.Gson
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The local contacts' favourites and the roster's member diffs, read as the grid's classes read them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhonebookRosterTest {
    /** Before the first contacts load the provider refuses favourites with the IllegalStateException its callers catch. */
    @Test
    fun localFavouritesBeforeTheFirstLoadAreRefused() {
        val provider = LocalContactsProvider(Robolectric.buildActivity(ColigoMainActivity::class.java).get())
        assertThrows(IllegalStateException::class.java) { provider.favorites }
        assertThrows(IllegalStateException::class.java) { provider.toggleFavorite(12L) { _, _ -> } }
    }

    /** Before the first contacts load there is no loaded list, which the call log's matching skips. */
    @Test
    fun localContactsBeforeTheFirstLoadAreNone() {
        val provider = LocalContactsProvider(Robolectric.buildActivity(ColigoMainActivity::class.java).get())
        assertNull(provider.loadedContacts)
    }

    @Test
    fun rosterMemberRemovalLeavesOtherUsersGroups() {
        // Ids as the server counts them out; a member id is the group id followed by the user id
        val roster = RosterMapper.MAP.fromJson(ObjectMapper().readTree("""{"users":{
            "u-1":{"user_id":"u-1","displayname":"Olga Lind"},"u-12":{"user_id":"u-12","displayname":"Paul Roth"}},
            "groups":{"g-1":{"group_id":"g-1","name":"Sales","type":"shared"},"g-12":{"group_id":"g-12","name":"Team","type":"private"}},
            "members":{"g-12u-1":{"user_id":"u-1","group_id":"g-12"},"g-1u-12":{"user_id":"u-12","group_id":"g-1"}},
            "non_user_extensions":{}}"""))
        val removal = Gson().fromJson("""{"removed":[["g-1u-12"]]}""", DiffRosterMemberOperation::class.java)
        val result = RosterMapper.MAP.performMemberDiffOperation(removal, roster)
        assertEquals(listOf("u-12"), result.affected[DiffResult.DIFF_TYPE.REMOVED]?.map { it.id })
        assertEquals(listOf("g-12"), roster.users.first { it.id == "u-1" }.groups)
        assertEquals(listOf<String>(), roster.users.first { it.id == "u-12" }.groups)
    }

    /** A roster inserted before anything has loaded the stored one leaves the stored users in what obtain gives. */
    @Test
    fun rosterInsertedBeforeTheFirstLoadKeepsTheStoredUsers() {
        DataManager.FILESYSTEM.onContextCreate(RuntimeEnvironment.getApplication())
        fun roster(user: String, group: String) = RosterMapper.MAP.fromJson(ObjectMapper().readTree("""{
            "users":{"$user":{"user_id":"$user","displayname":"$user"}},"groups":{"$group":{"group_id":"$group","name":"$group","type":"shared"}},
            "members":{"$group$user":{"user_id":"$user","group_id":"$group"}},"non_user_extensions":{}}"""))
        // off the main thread, as Room demands
        val users = CompletableFuture.supplyAsync {
            val stored = roster("u-1", "g-1")
            RosterProvider.INSTANCE.insertGroups(stored)
            RosterProvider.INSTANCE.insertUsers(stored)
            RosterProvider.INSTANCE.insert(roster("u-2", "g-2"), false)
            RosterProvider.INSTANCE.obtain().users.map { it.id }.sorted()
        }.get()
        assertEquals(listOf("u-1", "u-2"), users)
    }
}
