package com.ixlalio.umc.grid.compose.viewmodel.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.ChatRoomUpdateCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.roster.RosterUser

/**
 * Details of one chat room: name, member count, favourite flag and, for managing members, the
 * member list and the logged-in user.
 */
class ChatDetailsViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        val TAG = ChatDetailsViewModel::class.simpleName
    }

    // The JVM name keeps the private setter apart from setChatRoom(...) below.
    @set:JvmName("setChatRoomState")
    var chatRoom by mutableStateOf<ChatRoom?>(null)
        private set

    var chatRoomName by mutableStateOf("")
        private set

    var membersCount by mutableIntStateOf(0)
        private set

    var isFavourite by mutableStateOf(false)
        private set

    private val _members = mutableStateListOf<RosterUser>()
    val members: SnapshotStateList<RosterUser> = _members

    // The JVM name keeps the private setter apart from setLoggedInUser(...) below.
    @set:JvmName("setLoggedInUserState")
    var loggedInUser by mutableStateOf<RosterUser?>(null)
        private set

    fun setChatRoom(room: ChatRoom) {
        chatRoom = room
        isFavourite = room.favourite
        refreshChatRoomName()
        updateMembersCount()
    }

    /**
     * Counts the members still present in the room, the user included.
     */
    fun updateMembersCount() {
        membersCount = chatRoom?.getActiveMembers(false)?.size ?: 0
    }

    fun refreshChatRoomName() {
        chatRoomName = chatRoom?.resolvedChatName ?: ""
    }

    /**
     * Shows a name the server has accepted before the room list brings it.
     */
    fun applyLocalChatRoomName(name: String) {
        chatRoomName = name
    }

    /**
     * Only the room's admin adds and removes members.
     */
    fun isMangeMembersEnabled(): Boolean = chatRoom?.role == ChatRoom.CHAT_ROLE_TYPE_ADMIN

    fun isDirectChat(): Boolean = chatRoom?.isDirectChat == true

    fun setMembers(users: List<RosterUser>) {
        _members.clear()
        _members.addAll(users)
    }

    fun setLoggedInUser(user: RosterUser) {
        loggedInUser = user
    }

    /**
     * The flag changes once the server has accepted it.
     */
    fun toggleFavourite() {
        val room = chatRoom ?: return
        val favourite = !isFavourite
        GridProvider.INSTANCE.obtain(getApplication()).chatManager.updateChatFavorite(
            room.chatId,
            favourite,
            object : ChatRoomUpdateCallback {
                override fun onChatUpdate() {
                    Handler(Looper.getMainLooper()).post { isFavourite = favourite }
                }

                override fun onChatUpdateError(error: GridError?) {
                    Log.w(TAG, "updateChatFavorite failed: ${error?.errorMessage}")
                }
            })
    }
}
