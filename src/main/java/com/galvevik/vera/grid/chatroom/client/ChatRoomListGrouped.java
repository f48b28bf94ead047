package com.galvevik.vera.grid.chatroom.client;

import android.util.Log;

import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.chatroom.ChatRoomComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Organized list of chat rooms used to hold chat rooms in the correct order.
 *
 */
public class ChatRoomListGrouped extends ChatRoomList {
    /** Defines logging tag */
    private final String TAG = getClass().getSimpleName();
    /** Holds the dataset */
    private ArrayList<ChatRoom> chatRooms;
    /** Holds information of dataset is ready for manipulation flag */
    private final AtomicBoolean ready;

    public ChatRoomListGrouped() {
        chatRooms = new ArrayList<>();
        // Starts not ready, so rooms are stored but listeners are not notified until
        // setReady(true).
        ready = new AtomicBoolean();
    }

    /**
     * Defines the dataset readiness flag
     *
     * @param status status of the dataset
     */
    public void setReady(boolean status) {
        ready.set(status);
    }

    /**
     * Gets flag info about readiness of dataset
     *
     * @return true if dataset is ready, false on any other
     */
    public boolean isReady() {
        return ready.get();
    }

    @Override
    public Collection<ChatRoom> getChatRooms() {
        return chatRooms;
    }

    @Override
    public void addChats(Collection<ChatRoom> chatRoomList) throws IllegalArgumentException,
            IllegalStateException {
        for (ChatRoom chat : chatRoomList) {
            addChat(chat);
        }
    }

    @Override
    public synchronized void addChat(ChatRoom chatRoom) throws IllegalArgumentException, IllegalStateException {
        // Insert before the first room that sorts after the new one.
        // If there is no such room, add it at the end
        Iterator<ChatRoom> iterator = chatRooms.iterator();
        // Keeps the list ordered by ChatRoomComparator. The new room goes before the first room
        // that sorts after it, so rooms that compare equal keep their arrival order. Example: with
        // existing keys [a, b, d], c is inserted at index 2.
        while (true) {
            if (!iterator.hasNext()) {
                chatRooms.add(chatRoom);
                break;
            }
            ChatRoom room = iterator.next();
            if (new ChatRoomComparator().compare(room, chatRoom) > 0) {
                // The loop breaks right after inserting, because calling next() on this iterator
                // after a structural change would throw ConcurrentModificationException.
                chatRooms.add(chatRooms.indexOf(room), chatRoom);
                break;
            }
        }

        // The room is stored even when not ready; only the notification is skipped.
        if (ready.get()) {
            onChatAdd(chatRoom);
        }
    }

    @Override
    public void removeChats(Collection<ChatRoom> chatRooms)
            throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chatRooms) {
            removeChat(chat);
        }
    }

    @Override
    public synchronized void removeChat(ChatRoom chatRoom)
            throws IllegalArgumentException, IllegalStateException {
        // The index is taken before removal so the listener gets the old position.
        int index = chatRooms.indexOf(chatRoom);
        if (chatRooms.remove(chatRoom)) {
            if (ready.get()) {
                onChatRemove(index, chatRoom);
            } else {
                Log.w(TAG, "Remove chat failed, not ready.");
            }
        }
    }

    @Override
    public void updateChats(Collection<ChatRoom> chatRooms)
            throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chatRooms) {
            updateChat(chat);
        }
    }

    @Override
    public synchronized void updateChat(ChatRoom chatRoom)
            throws IllegalArgumentException, IllegalStateException {
        if (chatRooms.contains(chatRoom)) {
            // Unlike add and remove, an update while not ready is dropped entirely.
            if (ready.get()) {
                int index = chatRooms.indexOf(chatRoom);
                // Replacing in place does not reposition the room; call sort() if its ordering
                // keys changed.
                chatRooms.set(index, chatRoom);
            } else {
                Log.w(TAG, "Update chat failed, not ready.");
            }
        } else {
            Log.w(TAG, "Chat room not found.");
        }
    }

    /** Sort current rows of chat */
    public synchronized void sort() {
        Collections.sort(chatRooms, new ChatRoomComparator());
    }

    @Override
    public void afterChatAdd(ChatRoom... chatRoom) {
        // Not implemented
    }

    @Override
    public void afterChatRemove(ChatRoom... chatRoom) {
        // Not implemented
    }

    @Override
    public void afterChatUpdate(ChatRoom chatRoom) {
        // Not implemented
    }
}
