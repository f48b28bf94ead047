/*
 * Keeps rooms in an ArrayList ordered by ChatRoomComparator, with each read and change guarded by
 * the list's monitor. Adds place each new room at its sorted position and skip nulls and rooms
 * already present by equals, while removes report the index the room had. getChatRooms hands out a
 * copy, so callers can iterate it while the list changes.
 */
package com.galvevik.vera.grid.chatroom.client;

import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.chatroom.ChatRoomComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ChatRoomListDefault extends ChatRoomList {

    private ArrayList<ChatRoom> chatRooms = new ArrayList<ChatRoom>();

    @Override
    public Collection<ChatRoom> getChatRooms() {
        // The copy is taken under the lock, so a concurrent add or remove cannot change it
        // mid-copy.
        synchronized (this) {
            return new ArrayList<ChatRoom>(chatRooms);
        }
    }

    @Override
    public void addChats(Collection<ChatRoom> chatRoomList) {
        // Not synchronized as a whole: each room is added under its own lock, and each accepted
        // room fires its own onChatAdd.
        for (ChatRoom chatRoom : chatRoomList) {
            addChat(chatRoom);
        }
    }

    @Override
    public synchronized void addChat(ChatRoom chatRoom) {
        if (chatRoom != null && !this.chatRooms.contains(chatRoom)) {
            addChatToSortedList(chatRoom);
            // Fired while this method holds the list's lock, so entity callbacks run under it.
            onChatAdd(chatRoom);
        }
    }

    @Override
    public synchronized void removeChat(ChatRoom chatRoom) {
        // Removing an absent room fires no callback.
        int indexOf = chatRooms.indexOf(chatRoom);
        if (indexOf >= 0) {
            chatRooms.remove(indexOf);
            onChatRemove(indexOf,chatRoom);
        }
    }

    @Override
    public void updateChats(Collection<ChatRoom> chatRoomsList) throws IllegalArgumentException,
            IllegalStateException {
        for (ChatRoom chatRoom : chatRoomsList) {
            updateChat(chatRoom);
        }
    }

    @Override
    public synchronized void updateChat(ChatRoom chatRoom) throws IllegalArgumentException,
            IllegalStateException {
        if (chatRoom != null) {
            if (chatRooms.contains(chatRoom)) {
                final int indexOf = chatRooms.indexOf(chatRoom);
                // The equal element is swapped for the new instance and the whole list is
                // re-sorted, because the new instance may compare differently; updates fire no
                // entity callback.
                chatRooms.set(indexOf, chatRoom);
                Collections.sort(chatRooms, new ChatRoomComparator());
            }
        }
    }

    @Override
    public void removeChats(Collection<ChatRoom> chatRoomsList) throws IllegalArgumentException,
            IllegalStateException {
        for (ChatRoom chatRoom : chatRoomsList) {
            removeChat(chatRoom);
        }
    }

    @Override
    public void afterChatAdd(ChatRoom... chatRooms) {

    }

    @Override
    public void afterChatRemove(ChatRoom... chatRooms) {

    }

    @Override
    public synchronized void afterChatUpdate(ChatRoom chatRoom) {
        Collections.sort(chatRooms, new ChatRoomComparator());
    }

    private synchronized void addChatToSortedList(ChatRoom chatRoom) {
        // Find the Correct Position of chatRoom
        for (ChatRoom chatEachRoom : chatRooms) {
            // Inserts before the first existing room that compares greater. Example: with [A, C]
            // and C comparing greater than B, B takes C's index 1, giving [A, B, C]; if no room
            // compares greater, B is appended.
            if (new ChatRoomComparator().compare(chatEachRoom, chatRoom) > 0) {
                this.chatRooms.add(this.chatRooms.indexOf(chatEachRoom), chatRoom);
                // Returning right away keeps the for-each loop from advancing over the list it
                // just changed, which the ArrayList iterator would reject.
                return;
            }
        }
        this.chatRooms.add(chatRoom);
    }
}
