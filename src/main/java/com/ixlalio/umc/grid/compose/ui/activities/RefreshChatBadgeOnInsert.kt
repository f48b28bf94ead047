/*
 * Reloads badge data from the grouped chat client when set, then always recomputes unread chats.
 */
package com.ixlalio.umc.grid.compose.ui.activities

internal fun refreshChatBadgeOnInsert(activity: ColigoMainActivity) {
    activity.chatRoomGroupedClient?.let {
        activity.navBadgeViewModel.setData(it)
    }
    activity.navBadgeViewModel.calculateChatUnreadBadge(activity)
}
