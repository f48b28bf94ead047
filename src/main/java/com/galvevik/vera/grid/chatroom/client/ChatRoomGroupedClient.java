/*
 * Holds chat rooms only in a ChatRoomListGrouped kept in memory, with no storage calls, and every
 * insert, delete and blocking update reports success. Each insert, and the callback update,
 * creates the list if needed, attaches the client's entity subscribers to it and marks it ready.
 * The callback update pulls the current rooms from ChatRoomProvider.INSTANCE. obtain() only
 * returns what is already held and never creates a list.
 */
package com.galvevik.vera.grid.chatroom.client;

import com.galvevik.vera.grid.chatroom.ChatRoomProvider;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;

public class ChatRoomGroupedClient extends ChatRoomDataClient {
    private ChatRoomListGrouped chatRoomList;

    /**
     * Creates an empty grouped list on the first call, so unlike obtain() it never returns null.
     */
    public ChatRoomList get() {
        if (chatRoomList == null) {
            chatRoomList = new ChatRoomListGrouped();
        }
        return chatRoomList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void obtain(DataProviderObtainingCallback<ChatRoomList> callback) {
        // Reports an error instead of creating a list when nothing has been inserted or updated
        // yet, and calls the callback on the calling thread.
        if (chatRoomList != null) {
            callback.onSuccess(chatRoomList);
        } else {
            callback.onError("No chats initialized.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChatRoomList obtain() {
        return chatRoomList;
    }

    @Override
    protected void insertImpl(ChatRoomList chatRoomList, boolean partialInsert,
            DataProviderCallback callback) {
        // The partial flag is ignored here: both kinds of insert add the given rooms to the held
        // list.
        if(this.chatRoomList == null) {
            this.chatRoomList = new ChatRoomListGrouped();
        }
        this.chatRoomList.attachEntityCallbacks(this);
        this.chatRoomList.addChats(chatRoomList.getChatRooms());
        this.chatRoomList.setReady(true);
        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(ChatRoomList chatRoomList, boolean partialInsert) {
        if(this.chatRoomList == null){
            this.chatRoomList = new ChatRoomListGrouped();
        }
        this.chatRoomList.attachEntityCallbacks(this);
        // Partial inserts mark the list ready before adding the rooms, and full inserts mark it
        // ready after.
        if(partialInsert) {
            this.chatRoomList.setReady(true);
            this.chatRoomList.addChats(chatRoomList.getChatRooms());
        } else{
            this.chatRoomList.addChats(chatRoomList.getChatRooms());
            this.chatRoomList.setReady(true);
        }

        return true;
    }

    @Override
    protected void updateImpl(DataProviderCallback callback) {
        if (chatRoomList == null) {
            chatRoomList = new ChatRoomListGrouped();
        }
        chatRoomList.setReady(true);
        chatRoomList.attachEntityCallbacks(this);
        // Refreshes the held rooms from the provider's current set rather than from any argument.
        chatRoomList.updateChats(ChatRoomProvider.INSTANCE.get().getChatRooms());
        callback.onSuccess();
    }

    @Override
    protected boolean updateImpl() {
        return true;
    }

    @Override
    protected void deleteImpl(ChatRoomList chatRoomList, DataProviderCallback callback) {
        // A null argument or a missing list leaves a fresh empty list in place; otherwise only the
        // given rooms are removed from the held list.
        if (chatRoomList == null || this.chatRoomList == null) {
            this.chatRoomList = new ChatRoomListGrouped();
        }else {
            if (this.chatRoomList.getChatRooms() != null) {
                this.chatRoomList.removeChats(chatRoomList.getChatRooms());
            }
        }
        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(ChatRoomList chatRoomList) {
        if (chatRoomList == null || this.chatRoomList == null) {
            this.chatRoomList = new ChatRoomListGrouped();
        }else {
            if (this.chatRoomList.getChatRooms() != null) {
                this.chatRoomList.removeChats(chatRoomList.getChatRooms());
            }
        }
        return true;
    }

    @Override
    public void onItemsUpdated(Collection<? extends PersistableModel> items) {
        // Sorts the held list before notifying subscribers, so they observe the new order.
        chatRoomList.sort();
        super.onItemsUpdated(items);
    }
}
