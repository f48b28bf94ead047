package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.galvevik.vera.grid.chatroom.client.ChatRoomGroupedClient
import com.galvevik.vera.grid.chatroom.client.ChatRoomList
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity

/**
 * Keeps the chat rooms of the main screen's grouped chat client and counts their unread messages for
 * the chats tab badge.
 */
class NavBadgeViewModel(application: Application) : AndroidViewModel(application) {
    private var chatRooms: ChatRoomList? = null

    fun setData(client: ChatRoomGroupedClient) {
        chatRooms = client.get()
    }

    fun calculateChatUnreadBadge(activity: ColigoMainActivity) {
        val unread = chatRooms?.chatRooms.orEmpty().sumOf { it.unreadMessageCount }
        activity.bottomNavigationViewModel.setChatBadge(unread)
    }
}
