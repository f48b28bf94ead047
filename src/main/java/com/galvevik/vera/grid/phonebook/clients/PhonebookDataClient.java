package com.galvevik.vera.grid.phonebook.clients;

import com.galvevik.vera.grid.data.DataClientDeleteCallback;
import com.galvevik.vera.grid.data.DataClientInsertCallback;
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback;
import com.galvevik.vera.grid.data.DataClientUpdateCallback;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base implementation of operations on a phonebook
 *
 * Operations:
 * - Insert: basic background operation
 * - Update: basic background operation
 * - Delete: basic background operation
 */
public abstract class PhonebookDataClient {

    /**
     * Listener sets are copy-on-write so subscribers can be added or removed while a notification
     * loop runs; each loop walks a snapshot. Adding the same callback twice keeps one entry.
     */
    private final CopyOnWriteArraySet<PhonebookEntityCallback> mPhonebookEntityCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientInsertCallback> insertCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientUpdateCallback> updateCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientDeleteCallback> deleteCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DataClientItemsUpdateCallback> itemsUpdateCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Obtain phonebook data (if it is not loaded now - load it lazily)
     *
     * @return - phonebook
     */
    public abstract Phonebook obtain();

    /**
     * Obtain data (if not already loaded - trigger async loading)
     *
     * @param callback - function, that returns result in the background
     */
    public abstract void obtain(final DataProviderObtainingCallback<Phonebook> callback);

    /**
     * Returns the live set, not a copy, so adding or removing through it changes who gets
     * notified.
     */
    public Collection<PhonebookEntityCallback> getPhonebookEntityCallbacks() {
        return mPhonebookEntityCallbacks;
    }

    /**
     * Insert data (in background)
     *
     * @param data - data to insert
     * @param callback - callback, that will be invoked on result
     */
    public void insert(Phonebook data, final DataProviderCallback callback) {
        // Subscribers hear about the insert only after insertImpl reports success, and always
        // before the caller's callback. On error only the caller is told.
        insertImpl(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientInsertCallback insertCallback : insertCallbacks) {
                    insertCallback.onInsert();
                }

                // callback is dereferenced without a null check, so callers of this method must
                // pass one.
                callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    protected abstract void insertImpl(Phonebook data, DataProviderCallback callback);

    /**
     * Insert data on current thread
     *
     * @param data - data to insert
     * @return - true, if operation succeeded
     */
    public boolean insert(Phonebook data) {
        // Synchronous variant: subscribers are notified on the calling thread, and only when
        // insertImpl returns true.
        boolean inserted = insertImpl(data);

        if (inserted) {
            for (DataClientInsertCallback callback : insertCallbacks) {
                callback.onInsert();
            }
        }

        return inserted;
    }

    protected abstract boolean insertImpl(Phonebook data);

    /**
     * Insert contacts to the phonebook. If operation will succeed, {@link DataClientInsertCallback} 's are not triggered.
     *
     * @param data - data
     * @return - true, if operation succeeded
     */
    public boolean insertContacts(Phonebook data) {
        // Unlike insert, no subscriber is notified here.
        return insertContactsImpl(data);
    }

    protected abstract boolean insertContactsImpl(Phonebook data);

    /**
     * Insert groups to the phonebook. If operation will succeed, {@link DataClientInsertCallback} 's are not triggered.
     *
     * @param data - data
     * @return - true, if operation succeeded
     */
    public boolean insertGroups(Phonebook data) {
        return insertGroupsImpl(data);
    }

    protected abstract boolean insertGroupsImpl(Phonebook data);

    /**
     * Update base data (in background)
     *
     * @param callback - callback, that will be done on result of operation
     */
    public void update(final DataProviderCallback callback) {
        // Same order as insert: update subscribers first, then the caller; errors go only to the
        // caller.
        updateImpl(new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientUpdateCallback updateCallback : updateCallbacks) {
                    updateCallback.onUpdate();
                }

                callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Update base data
     */
    public boolean update() {
        boolean updated = updateImpl();

        if (updated) {
            for (DataClientUpdateCallback callback : updateCallbacks) {
                callback.onUpdate();
            }
        }

        return updated;
    }

    protected abstract void updateImpl(DataProviderCallback callback);

    protected abstract boolean updateImpl();

    /**
     * Operates ONLY with local dataclient cache. If there are no differences, insert subscribers are notified.
     *
     * @return - true, if there are no differences
     */
    public boolean noDiff() {
        // A true result is reported to insert subscribers, not update subscribers, so listeners
        // react as if data had just been inserted.
        boolean result = noDiffImpl();

        if (result) {
            for (DataClientInsertCallback callback : insertCallbacks) {
                callback.onInsert();
            }
        }

        return result;
    }

    protected abstract boolean noDiffImpl();

    /**
     * Delete data (remove client-specific info)
     *
     * @param callback - return result
     */
    public void delete(final DataProviderCallback callback) {
        // Passing null as the phonebook asks the implementation to delete everything.
        deleteImpl(null, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientDeleteCallback deleteCallback : deleteCallbacks) {
                    deleteCallback.onDelete();
                }

                callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Delete all data on current thread
     */
    public boolean delete() {
        // null means delete all data; delete subscribers fire only when the result is true.
        boolean deleted = deleteImpl(null);

        if (deleted) {
            for (DataClientDeleteCallback callback : deleteCallbacks) {
                callback.onDelete();
            }
        }

        return deleted;
    }

    /**
     * Perform data deletion
     *
     * @param data - data (if null - should delete everything)
     * @param callback - return result
     */
    public void delete(Phonebook data, final DataProviderCallback callback) {
        deleteImpl(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                for (DataClientDeleteCallback deleteCallback : deleteCallbacks) {
                    deleteCallback.onDelete();
                }

                callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Delete contact/group info from the phonebook on the current thread
     *
     * @param data - phonebook data
     */
    public boolean delete(Phonebook data) {
        boolean deleted = deleteImpl(data);

        if (deleted) {
            for (DataClientDeleteCallback callback : deleteCallbacks) {
                callback.onDelete();
            }
        }

        return deleted;
    }

    /**
     * data may be null, meaning delete everything, so implementations must accept it.
     */
    protected abstract void deleteImpl(Phonebook data, DataProviderCallback callback);

    protected abstract boolean deleteImpl(Phonebook data);

    /**
     * Delete contacts from the phonebook
     *
     * @param data - data (to be deleted)
     * @return - true, if success
     */
    public boolean deleteContacts(Phonebook data) {
        return deleteContactsImpl(data);
    }

    protected abstract boolean deleteContactsImpl(Phonebook data);

    /**
     * Delete groups from the phonebook
     *
     * @param data - data (to be deleted)
     * @return - true, if success
     */
    public boolean deleteGroups(Phonebook data) {
        return deleteGroupsImpl(data);
    }

    protected abstract boolean deleteGroupsImpl(Phonebook data);

    /**
     * Get currently loaded data
     *
     * @return - data immediately
     */
    public abstract Phonebook get();

    /**
     * On items updated (some implementation of client should call that method to update all registered subscribers)
     *
     * @param items - changed items
     */
    public void onItemsUpdated(Collection<? extends PersistableModel> items) {
        // Runs on whichever thread calls it, and every subscriber receives the same collection
        // instance.
        for (DataClientItemsUpdateCallback callback : itemsUpdateCallbacks) {
            callback.onUpdate(items);
        }
    }

    /**
     * Subscription on datamodel actions
     *
     * @param callback - subscriber
     */

    public void subscribe(DataClientInsertCallback callback) { insertCallbacks.add(callback); }

    /**
     * Subscriptions are sets, so a repeated subscribe has no extra effect and one unsubscribe
     * removes it.
     */
    public void subscribe(DataClientUpdateCallback callback) {
        updateCallbacks.add(callback);
    }

    public void subscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.add(callback);
    }

    public void subscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.add(callback);
    }

    public void subscribe(PhonebookEntityCallback callback) {
        mPhonebookEntityCallbacks.add(callback);
    }

    public void unsubscribe(DataClientInsertCallback callback) { insertCallbacks.remove(callback); }

    public void unsubscribe(DataClientUpdateCallback callback) {
        updateCallbacks.remove(callback);
    }

    public void unsubscribe(DataClientDeleteCallback callback) {
        deleteCallbacks.remove(callback);
    }

    public void unsubscribe(DataClientItemsUpdateCallback callback) {
        itemsUpdateCallbacks.remove(callback);
    }

    public void unsubscribe(PhonebookEntityCallback callback) {
        mPhonebookEntityCallbacks.remove(callback);
    }

}
