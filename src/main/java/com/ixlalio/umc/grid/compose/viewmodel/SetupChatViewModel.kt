/*
 * Keeps a chat-setup screen's state in Compose snapshot state: the members, which card is
 * expanded, and the room name field. getMembersIds and getChatName read that state back as plain
 * values.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel

import com.galvevik.vera.grid.database.PersistableModel
import com.galvevik.vera.grid.roster.RosterUser

class SetupChatViewModel : ViewModel() {

    private val _members = mutableStateListOf<PersistableModel>()
    val members: SnapshotStateList<PersistableModel> = _members

    /**
     * The empty string means no card is expanded; onItemExpanded replaces any earlier id, so at
     * most one card is open at a time.
     */
    private var revealedCard by mutableStateOf("")

    val roomName = mutableStateOf(TextFieldValue(""))

    /**
     * Clearing first makes this replace the list rather than merge into it.
     */
    fun setMembers(membersList: List<PersistableModel>) {
        _members.clear()
        _members.addAll(membersList)
    }

    fun removeMember(user: RosterUser) {
        members.remove(user)
    }

    fun onItemExpanded(id: String) {
        revealedCard = id
    }

    fun onItemCollapsed() {
        revealedCard = ""
    }

    fun isItemExpanded(id: String): Boolean {
        return id == revealedCard
    }

    /**
     * Only RosterUser members with a non-null ID are included, and other models are skipped, so
     * the result can be shorter than members.
     */
    fun getMembersIds(): List<String> {
        val membersIds = mutableListOf<String>()
        members.forEach {
            if (it is RosterUser) {
                val fieldValue = it.getFieldValue(RosterUser.ID)
                fieldValue?.let { element -> membersIds.add(element) }
            }
        }
        return membersIds
    }

    fun getChatName() = roomName.value.text

}
