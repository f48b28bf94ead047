/*
 * Backs a chat screen for adding members. It loads roster users that have a cached employee chat
 * id, filters them by the current query, and tracks which users are selected and which are already
 * members. setData runs the load on viewModelScope, reads the database on Dispatchers.IO and then
 * calls filterUsers. queryUsers stores the query and refilters. Selection is a toggle list that
 * getSelectedIds turns into user id strings.
 */
package com.ixlalio.umc.grid.compose.viewmodel.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.Roster
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.repository.SwyxContactsRepository
import com.ixlalio.umc.utils.NetworkState
import com.ixlalio.umc.utils.Strings
import com.ixlalio.umca.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatAddMembersViewModel : ViewModel() {

    private var chatRoom: ChatRoom? = null
    private var mRoster: Roster? = null
    /**
     * Every eligible user after setData; filteredUsers is the subset that matches query.
     */
    private val _roasterContacts = mutableStateListOf<RosterUser>()
    private val _filteredUsers = mutableStateListOf<PersistableModel>()
    val filteredUsers: SnapshotStateList<PersistableModel> = _filteredUsers
    private val _selectedUsers = mutableStateListOf<RosterUser>()
    val selectedUsers: SnapshotStateList<RosterUser> = _selectedUsers
    var networkState = MutableStateFlow(NetworkState.NETWORK_CONNECTED)

    var query by mutableStateOf("")

    private val _members = mutableStateListOf<RosterUser>()
    val members: SnapshotStateList<RosterUser> = _members

    /**
     * Replaces the current members, and isUserMember checks against this list.
     */
    fun setMembers(rosterUsers: List<RosterUser>) {
        _members.clear()
        _members.addAll(rosterUsers)
    }

    fun setData(roster: Roster) {
        viewModelScope.launch {
            mRoster = roster

            // Drops null users and sorts by display name; users with no name sort first.
            val employees =
                roster.users.filterNotNull().toList().sortedBy {
                    it.getFieldValue(RosterUser.DISPLAY_NAME)
                }

            // keep only the roster users that have a cached employee chat id
            val employeesWithChat = withContext(Dispatchers.IO) {
                val db = SwyxAppDatabase.getInstance(App.appContext)
                val employeesChatIds = SwyxContactsRepository(db).getCachedEmployeeChatIds()
                employees.filter { employee ->
                    employeesChatIds.contains(employee.id)
                }
            }

            // Replaces the list after the IO work finishes, then refilters with the current query
            // so an earlier query still applies.
            _roasterContacts.clear()
            _roasterContacts.addAll(employeesWithChat)
            filterUsers()
        }
    }

    /**
     * Keeps users whose display name, or any word of it, matches the query according to
     * Strings.checkIfAnyStringInListStartsWith. The result replaces filteredUsers on the main
     * dispatcher.
     */
    private fun filterUsers() {
        viewModelScope.launch {
            val matchingUsers = _roasterContacts.filter { entry ->
                val displayName = entry.getFieldValue(RosterUser.DISPLAY_NAME)
                val words = displayName?.split(" ")
                Strings.checkIfAnyStringInListStartsWith(
                    query,
                    words, entry.getFieldValue(RosterUser.DISPLAY_NAME)
                )
            }

            withContext(Dispatchers.Main) {
                _filteredUsers.clear()
                _filteredUsers.addAll(matchingUsers)
            }
        }

    }

    fun queryUsers(value: String) {
        query = value
        filterUsers()
    }

    /**
     * Toggles by equality, so tapping the same user twice leaves the selection unchanged.
     */
    fun checkUser(user: RosterUser) {
        if (_selectedUsers.contains(user)) {
            _selectedUsers.remove(user)
        } else {
            _selectedUsers.add(user)
        }
    }

    fun isUserChecked(user: RosterUser): Boolean {
        return _selectedUsers.contains(user)
    }

    fun getSelectedUsersCount() = selectedUsers.size

    /**
     * Users with no ID field value are skipped, so the list can be shorter than the selection
     * count.
     */
    fun getSelectedIds(): ArrayList<String> {
        val userIds = arrayListOf<String>()
        _selectedUsers.forEach {
            val userId = it.getFieldValue(RosterUser.ID)
            if (userId != null) userIds.add(userId)
        }

        return userIds
    }

    fun setChatRoom(room: ChatRoom) {
        this.chatRoom = room
    }

    fun isUserMember(user: RosterUser): Boolean {
        return _members.contains(user)
    }

}
