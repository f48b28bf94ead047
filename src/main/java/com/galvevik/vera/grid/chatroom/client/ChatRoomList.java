/*
 * Base class for in-memory chat room sets that also serves as an entity callback for itself.
 * Subclasses call onChatAdd and onChatRemove after changing their contents, which forwards the
 * event to each registered entity callback and then to the subclass's after-hook. Until the set is
 * attached to a client it uses its own subscriber set, and attachment swaps in the client's live
 * set.
 */
package com.galvevik.vera.grid.chatroom.client;

import com.galvevik.vera.grid.chatroom.ChatRoom;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ChatRoomList implements ChatRoomEntityCallback {

    /**
     * Replaced, not merged, by attachEntityCallbacks: callbacks subscribed before attachment stay
     * in the old set and are no longer called.
     */
    private Collection<ChatRoomEntityCallback> entityCallbacks =
            new CopyOnWriteArraySet<ChatRoomEntityCallback>();

    public abstract Collection<ChatRoom> getChatRooms();

    public void attachEntityCallbacks(ChatRoomDataClient chatRoomDataClient) {
        this.entityCallbacks = chatRoomDataClient.getChatEntityCallbacks();
    }

    /**
     * After attachment this adds to the client's set, so the subscriber also hears events from any
     * other list attached to the same client.
     */
    public void subscribe(ChatRoomEntityCallback callback) {
        entityCallbacks.add(callback);
    }

    public void unsubscribe(ChatRoomEntityCallback callback) {
        entityCallbacks.remove(callback);
    }

    public abstract void addChat(ChatRoom chatRoom) throws IllegalArgumentException,
            IllegalStateException;
    public abstract void addChats(Collection<ChatRoom> chatRooms) throws IllegalArgumentException,
            IllegalStateException;

    public abstract void removeChat(ChatRoom chatRoom) throws IllegalArgumentException,
            IllegalStateException;

    public abstract void removeChats(Collection<ChatRoom> chatRooms) throws IllegalArgumentException,
            IllegalStateException;

    public abstract void updateChat(ChatRoom chatRoom) throws IllegalArgumentException,
            IllegalStateException;
    public abstract void updateChats(Collection<ChatRoom> chatRooms) throws IllegalArgumentException,
            IllegalStateException;

    @Override
    public void onChatAdd(ChatRoom... chatRooms) {
        for (ChatRoomEntityCallback entityCallback : entityCallbacks) {
            entityCallback.onChatAdd(chatRooms);
        }
        afterChatAdd(chatRooms);
    }

    public abstract void afterChatAdd(ChatRoom... chatRooms);

    @Override
    public void onChatRemove(int position, ChatRoom chatRoom) {
        for (ChatRoomEntityCallback entityCallback : entityCallbacks) {
            entityCallback.onChatRemove(position, chatRoom);
        }
        // The single removed room reaches the varargs hook as a one-element array.
        afterChatRemove(chatRoom);
    }

    public abstract void afterChatRemove(ChatRoom... chatRooms);

    public abstract void afterChatUpdate(ChatRoom chatRoom);

}
