/*
 * Holds one ChatRoomListFiltered in memory and serves it as a local data source. get creates the
 * list on first use, while obtain only returns a list that already exists and reports an error to
 * the callback otherwise. Inserts either replace the list or append to it, deletes remove matching
 * rooms, and updates only report success. When items change, the list is resorted before the
 * parent handler runs.
 */
package com.galvevik.vera.grid.chatroom.client;

import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;

/**
 * Client used to locally retrieve filtered list of chat rooms.
 *
 */
public class ChatRoomListFilteredClient extends ChatRoomDataClient {
    /** Filtered chat rooms data */
    private ChatRoomListFiltered chatList;

    @Override
    public ChatRoomList get() {
        if (chatList == null) {
            chatList = new ChatRoomListFiltered();
        }
        return chatList;
    }

    @Override
    public ChatRoomList obtain() {
        // May return null when nothing has created the list yet, unlike get.
        return chatList;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<ChatRoomList> callback) {
        if (chatList != null) {
            callback.onSuccess(chatList);
        } else {
            callback.onError("No chat room initialized.");
        }
    }

    @Override
    protected void insertImpl(
            ChatRoomList data, boolean partialInsert, DataProviderCallback callback) {
        // A full insert discards the current list and its contents, so references obtained earlier
        // keep the old list; a partial insert appends to the existing one.
        if (!partialInsert) {
            chatList = new ChatRoomListFiltered();
        }
        chatList.addChats(data.getChatRooms());
        chatList.attachEntityCallbacks(this);
        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(ChatRoomList data, boolean partialInsert) {
        if (!partialInsert) {
            chatList = new ChatRoomListFiltered();
        }
        chatList.addChats(data.getChatRooms());
        chatList.attachEntityCallbacks(this);
        return true;
    }

    @Override
    protected void updateImpl(DataProviderCallback callback) {
        callback.onSuccess();
    }

    @Override
    protected boolean updateImpl() {
        return true;
    }

    @Override
    protected void deleteImpl(ChatRoomList data, DataProviderCallback callback) {
        if (chatList != null && data != null) {
            chatList.removeChats(data.getChatRooms());
        }
        // Success is reported even when there was no list or no data, and so nothing was removed.
        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(ChatRoomList data) {
        if (chatList != null && data != null) {
            chatList.removeChats(data.getChatRooms());
        }
        return true;
    }

    @Override
    public void onItemsUpdated(Collection<? extends PersistableModel> items) {
        // Sorting first means the parent's handling already sees the list in comparator order.
        chatList.sort();
        super.onItemsUpdated(items);
    }
}
