package com.galvevik.vera.grid.chatroom.client;

import com.galvevik.vera.grid.chatroom.ChatRoom;

/**
 * Interface capable of monitoring chat room additions and removals on a data set
 */
public interface ChatRoomEntityCallback {
    /**
     * Is called when chatRooms are added to the data set
     *
     * @param chatRooms The added chatRooms
     */
    public void onChatAdd(ChatRoom... chatRooms);

    /**
     * Is called when a chatRoom is removed from the data set
     *
     * @param position The position that chatRoom was at the data set collection
     * @param chatRoom The removed entity
     */
    public void onChatRemove(int position, ChatRoom chatRoom);

}
