/*
 * Defines the common front end for chat room storage clients: each public insert, update and
 * delete call hands the work to a matching protected Impl method supplied by a subclass. Only
 * after that method reports success does it notify the subscribers registered for that kind of
 * change, and then the caller. Every operation comes in a blocking form that returns a boolean and
 * a callback form that reports through DataProviderCallback. Subscribers live in copy-on-write
 * sets, so they can be added or removed while a notification loop runs, and a second registration
 * of an equal callback is ignored. The entity callback set is handed out live so chat room lists
 * can fire into it directly.
 */
package com.galvevik.vera.grid.chatroom.client;

import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.data.DataClientDeleteCallback;
import com.galvevik.vera.grid.data.DataClientInsertCallback;
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback;
import com.galvevik.vera.grid.data.DataClientUpdateCallback;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ChatRoomDataClient {

    /**
     * Shared with any ChatRoomList attached to this client, so adds and removes made through that
     * list reach these subscribers as well.
     */
    private final CopyOnWriteArraySet<ChatRoomEntityCallback> entityCallbacks =
            new CopyOnWriteArraySet<ChatRoomEntityCallback>();

    private final CopyOnWriteArraySet<DataClientInsertCallback> insertCallbacks =
            new CopyOnWriteArraySet<DataClientInsertCallback>();

    private final CopyOnWriteArraySet<DataClientUpdateCallback> updateCallbacks =
            new CopyOnWriteArraySet<DataClientUpdateCallback>();

    private final CopyOnWriteArraySet<DataClientDeleteCallback> deleteCallbacks =
            new CopyOnWriteArraySet<DataClientDeleteCallback>();

    private final CopyOnWriteArraySet<DataClientItemsUpdateCallback> itemsUpdateCallbacks =
            new CopyOnWriteArraySet<DataClientItemsUpdateCallback>();

    public abstract void obtain(DataProviderObtainingCallback<ChatRoomList> callback);

    public abstract ChatRoomList obtain();

    public abstract ChatRoomList get();

    public void insert(final ChatRoomList data, final boolean partialInsert,
                       final DataProviderCallback callback) {
        // The wrapper handed to the subclass is never null, so Impl code may skip null checks, but
        // the caller's callback is invoked here without a check and must not be null.
        insertImpl(data, partialInsert, new DataProviderCallback() {

            @Override
            public void onSuccess() {
                // A partial insert announces the new rooms to entity subscribers as one array,
                // while a full insert tells insert subscribers that the data set was replaced.
                // Example: a partial insert of 3 rooms makes one onChatAdd call per entity
                // subscriber, each with a 3-element array.
                if (partialInsert) {
                    for (ChatRoomEntityCallback entityCallback : entityCallbacks) {
                        entityCallback.onChatAdd(data.getChatRooms().toArray(new ChatRoom[data
                                .getChatRooms().size()]));
                    }
                    callback.onSuccess();
                } else {
                    for (DataClientInsertCallback insertCallback : insertCallbacks) {
                        insertCallback.onInsert();
                    }
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // On failure no subscriber is told; only the caller receives the message.
                callback.onError(errorMessage);
            }
        });
    }

    public boolean insert(ChatRoomList data, boolean partialInsert) {
        boolean insertImpl = insertImpl(data, partialInsert);
        // Unlike the callback form, a successful partial insert here notifies nobody, and only
        // full inserts reach insert subscribers.
        if (insertImpl && !partialInsert) {
            for (DataClientInsertCallback callback : insertCallbacks) {
                callback.onInsert();
            }
        }
        return insertImpl;
    }

    public void update(final DataProviderCallback callback) {
        updateImpl(new DataProviderCallback() {

            @Override
            public void onSuccess() {
                // The loop variable shadows the parameter only inside the loop, so the call after
                // it reaches the caller's callback.
                for (DataClientUpdateCallback callback : updateCallbacks) {
                    callback.onUpdate();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    public boolean update() {
        boolean updateImpl = updateImpl();
        if (updateImpl) {
            for (DataClientUpdateCallback callback : updateCallbacks) {
                callback.onUpdate();
            }
        }
        return updateImpl;
    }

    public boolean delete(ChatRoomList data) {
        boolean deleteImpl = deleteImpl(data);
        if (deleteImpl) {
            for (DataClientDeleteCallback callback : deleteCallbacks) {
                callback.onDelete();
            }
        }
        return deleteImpl;
    }

    public void delete(final DataProviderCallback callback) {
        // Passing null asks the subclass to clear everything: the default client deletes every
        // stored room, and the grouped client resets to an empty list.
        deleteImpl(null, new DataProviderCallback() {

            @Override
            public void onSuccess() {
                for (DataClientDeleteCallback callback : deleteCallbacks) {
                    callback.onDelete();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    public void delete(final ChatRoomList chatRoomList, final DataProviderCallback callback) {
        // Deleting a given list only relays the outcome to the caller, and delete subscribers are
        // not notified on this path.
        deleteImpl(chatRoomList, new DataProviderCallback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    /**
     * Fans a batch of changed models out to items-update subscribers; subclasses may override it
     * to reorder their data first, as the grouped client does.
     */
    public void onItemsUpdated(Collection<? extends PersistableModel> items) {
        for (final DataClientItemsUpdateCallback callback : itemsUpdateCallbacks) {
            callback.onUpdate(items);
        }
    }

    protected abstract void insertImpl(ChatRoomList data, boolean partialInsert,
                                       DataProviderCallback callback);

    protected abstract boolean insertImpl(ChatRoomList data, boolean partialInsert);

    protected abstract void updateImpl(DataProviderCallback callback);

    protected abstract boolean updateImpl();

    protected abstract void deleteImpl(ChatRoomList data, DataProviderCallback callback);

    protected abstract boolean deleteImpl(ChatRoomList data);

    /**
     * Returns the live set rather than a copy, which is what lets
     * ChatRoomList.attachEntityCallbacks make the list and the client share one subscriber set.
     */
    public Collection<ChatRoomEntityCallback> getChatEntityCallbacks() {
        return entityCallbacks;
    }

    public void subscribe(DataClientInsertCallback callback) {
        insertCallbacks.add(callback);
    }

    public void unsubscribe(DataClientInsertCallback callback) {
        insertCallbacks.remove(callback);
    }

    public void subscribe(DataClientUpdateCallback callback) {
        updateCallbacks.add(callback);
    }

    public void subscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.add(callback);
    }

    public void subscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.add(callback);
    }

    public void subscribe(ChatRoomEntityCallback callback) {
        entityCallbacks.add(callback);
    }

    public void unsubscribe(DataClientUpdateCallback callback) {
        updateCallbacks.remove(callback);
    }

    public void unsubscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.remove(callback);
    }

    public void unsubscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.remove(callback);
    }

    public void unsubscribe(ChatRoomEntityCallback callback) {
        entityCallbacks.remove(callback);
    }
}
