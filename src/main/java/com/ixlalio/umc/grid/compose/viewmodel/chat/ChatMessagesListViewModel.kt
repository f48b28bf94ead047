package com.ixlalio.umc.grid.compose.viewmodel.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.galvevik.vera.grid.chat.ChatMessage
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.roster.RosterUser

/**
 * One open chat: its room, its members and the loaded messages, oldest first. Messages are told
 * apart by their local id (ChatMessage.equals), so an updated copy replaces the one shown.
 */
class ChatMessagesListViewModel : ViewModel() {

    companion object {
        val TAG = ChatMessagesListViewModel::class.simpleName
    }

    // The JVM name keeps the private setter apart from setChatRoom(...) below.
    @set:JvmName("setChatRoomState")
    var chatRoom by mutableStateOf<ChatRoom?>(null)
        private set

    var chatName by mutableStateOf("")
        private set

    private val _chatHistory = mutableStateListOf<ChatMessage>()
    val chatHistory: SnapshotStateList<ChatMessage> = _chatHistory

    private val _members = mutableStateListOf<RosterUser>()
    val members: SnapshotStateList<RosterUser> = _members

    /**
     * Grid updates messages in place, so a change of the same object is signalled by this counter.
     */
    var messagesVersion by mutableIntStateOf(0)
        private set

    /**
     * The message being edited in the input field, or null while a new message is typed.
     */
    var editingMessage by mutableStateOf<ChatMessage?>(null)

    fun setChatRoom(room: ChatRoom) {
        chatRoom = room
        chatName = room.resolvedChatName ?: ""
    }

    fun setChatHistory(messages: List<ChatMessage>) {
        _chatHistory.clear()
        _chatHistory.addAll(messages.sorted())
        messagesVersion++
    }

    /**
     * Older messages that are already shown are skipped.
     */
    fun addOldMessages(messages: List<ChatMessage>) {
        val merged = (messages.filterNot { _chatHistory.contains(it) } + _chatHistory).sorted()
        _chatHistory.clear()
        _chatHistory.addAll(merged)
        messagesVersion++
    }

    /**
     * Replaces the shown copy of the message, or adds it in time order when it is new.
     */
    fun addMessage(message: ChatMessage) {
        val index = _chatHistory.indexOf(message)
        if (index >= 0) {
            _chatHistory[index] = message
        } else {
            val merged = (_chatHistory + message).sorted()
            _chatHistory.clear()
            _chatHistory.addAll(merged)
        }
        messagesVersion++
    }

    /**
     * A message that is not shown is ignored.
     */
    fun updateMessage(message: ChatMessage) {
        val index = _chatHistory.indexOf(message)
        if (index >= 0) {
            _chatHistory[index] = message
            messagesVersion++
        }
    }

    fun removeMessage(message: ChatMessage) {
        _chatHistory.remove(message)
        if (editingMessage == message) editingMessage = null
        messagesVersion++
    }

    fun setChatMembers(users: List<RosterUser>) {
        _members.clear()
        _members.addAll(users)
    }

    /**
     * Replaces the member with the same roster id by the updated user.
     */
    fun updatePresence(user: RosterUser) {
        val id = user.getFieldValue(RosterUser.ID)
        val index = _members.indexOfFirst { it.getFieldValue(RosterUser.ID) == id }
        if (index >= 0) _members[index] = user
    }

    /**
     * The display name of the member who sent a message, or null for someone not in the roster.
     */
    fun senderName(message: ChatMessage): String? =
        _members.firstOrNull { it.getFieldValue(RosterUser.ID) == message.fromId }
            ?.getFieldValue(RosterUser.DISPLAY_NAME)

    /**
     * The other member of a direct chat, for the presence shown in the title bar. The member list
     * holds the latest presence; the roster copy is used until the members are loaded.
     */
    fun directChatUser(): RosterUser? {
        val user = chatRoom?.directChatRosterUser ?: return null
        val id = user.getFieldValue(RosterUser.ID)
        return _members.firstOrNull { it.getFieldValue(RosterUser.ID) == id } ?: user
    }
}
