/*
 * Builds the chats tab's rows from the last room list given to setData. Any change of rooms, query
 * or filters reruns filterChats, which filters by chat kind and name, sorts with
 * ChatRoomComparator, puts a date row before each run of rooms sharing a day text and then
 * replaces the items. Filter choices are read from preferences when the view model is created and
 * written back by setFilters. Delete and leave requests go to the grid chat manager; success is
 * only logged, and failures show a toast on the main thread.
 */
package com.ixlalio.umc.grid.compose.viewmodel.chat

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.ChatRoomComparator
import com.galvevik.vera.grid.chatroom.ChatRoomDeleteCallback
import com.galvevik.vera.grid.chatroom.ChatRoomLeaveCallback
import com.galvevik.vera.grid.chatroom.client.ChatRoomList
import com.galvevik.vera.grid.error.GridError
import com.ixlalio.umc.grid.compose.ui.screens.chat.ChatPopupFiltersState
import com.ixlalio.umc.grid.compose.utils.TimeUtils
import com.ixlalio.umc.helper.ContactFiltersPrefs

/**
 * The chats tab: the user's chat rooms, newest last message first, under a date header per day,
 * narrowed by a name query and the personal/groups filters.
 */
class ChatListViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        val TAG = ChatListViewModel::class.simpleName
        private const val FILTER_PERSONAL_KEY = "chat_filter_personal"
        private const val FILTER_GROUPS_KEY = "chat_filter_groups"
    }

    /**
     * The source each filterChats pass starts from.
     */
    private var chatRooms: List<ChatRoom> = emptyList()

    private val _items = mutableStateListOf<ChatUIItem>()
    val items: SnapshotStateList<ChatUIItem> = _items

    var query by mutableStateOf("")
        private set

    // The JVM name keeps the private setter apart from setFilters(...) below.
    @set:JvmName("setFiltersState")
    var filters by mutableStateOf(ChatPopupFiltersState.readFromPrefs(app))
        private set

    /**
     * Takes the rooms of a chat room client; a null list empties the tab.
     */
    fun setData(chatRoomList: ChatRoomList?) {
        // toList takes a copy, so later changes to the client's list only show after the next
        // setData.
        chatRooms = chatRoomList?.chatRooms?.toList() ?: emptyList()
        filterChats()
    }

    fun queryChats(value: String) {
        query = value
        filterChats()
    }

    /**
     * The filters are kept in the contact filter preferences, where ChatPopupFiltersState reads
     * them.
     */
    fun setFilters(state: ChatPopupFiltersState) {
        filters = state
        ContactFiltersPrefs(getApplication()).putBooleans(
            mapOf(FILTER_PERSONAL_KEY to state.personal, FILTER_GROUPS_KEY to state.groups)
        )
        filterChats()
    }

    fun clearFilters() {
        // Only the query is reset here, because setFilters reruns filterChats once for both
        // changes.
        query = ""
        setFilters(ChatPopupFiltersState(personal = false, groups = false))
    }

    fun deleteChat(ctx: Context, chatRoom: ChatRoom) {
        GridProvider.INSTANCE.obtain(ctx).chatManager.deleteChat(chatRoom.chatId, object : ChatRoomDeleteCallback {
            override fun onChatDelete(vararg chatRooms: ChatRoom?) {
                Log.i(TAG, "onChatDelete ${chatRoom.chatId}")
            }

            override fun onChatDeleteError(err: GridError?) {
                showError(ctx, err)
            }
        })
    }

    fun leaveRoom(ctx: Context, chatRoom: ChatRoom) {
        GridProvider.INSTANCE.obtain(ctx).chatManager.leaveChat(chatRoom.chatId, object : ChatRoomLeaveCallback {
            override fun onChatLeave(vararg chatRooms: ChatRoom?) {
                Log.i(TAG, "onChatLeave ${chatRoom.chatId}")
            }

            override fun onChatLeaveError(err: GridError?) {
                showError(ctx, err)
            }
        })
    }

    private fun showError(ctx: Context, error: GridError?) {
        // Grid callbacks may arrive off the main thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, error?.errorMessage ?: "Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With neither or both filters set, direct and group chats are both shown.
     */
    private fun filterChats() {
        val personal = filters.personal
        val groups = filters.groups
        // Example: personal true and groups false keeps only direct chats; both false keeps every
        // room.
        val rooms = chatRooms
            .filter { room ->
                personal == groups || (personal && room.isDirectChat) || (groups && !room.isDirectChat)
            }
            .filter { room ->
                query.isEmpty() || (room.resolvedChatName ?: "").contains(query, ignoreCase = true)
            }
            .sortedWith(ChatRoomComparator())

        val context = getApplication<Application>()
        val result = mutableListOf<ChatUIItem>()
        var lastDate: String? = null
        rooms.forEach { room ->
            val date = room.lastMessageCreatedAt?.let { TimeUtils.resolveDateText(it, context) }
            // A header is added only when the day text differs from the last header's, and rooms
            // without a last message time get none and stay under the previous header.
            if (date != null && date != lastDate) {
                result.add(ChatDateUIItem(date))
                lastDate = date
            }
            result.add(ChatRoomUIItem(room))
        }
        // The items list is touched only after the whole result is built.
        _items.clear()
        _items.addAll(result)
    }
}
