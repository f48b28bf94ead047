/*
 * Names Searchable over ChatRoom as its own type, adding no members.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.search.Searchable;

public interface SearchableChatRooms extends Searchable<ChatRoom> {
}
