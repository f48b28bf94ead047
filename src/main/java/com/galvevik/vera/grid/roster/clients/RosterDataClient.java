package com.galvevik.vera.grid.roster.clients;

import android.text.TextUtils;

import com.galvevik.vera.grid.data.DataClientDeleteCallback;
import com.galvevik.vera.grid.data.DataClientInsertCallback;
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback;
import com.galvevik.vera.grid.data.DataClientUpdateCallback;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.roster.presence.MyPresenceObserver;
import com.galvevik.vera.grid.roster.presence.RosterUserPresenceObserver;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Provides @Roster using network/storage engines.<br/>
 * "DataClient" holds instance of actual data provider.
 *
 */
public abstract class RosterDataClient {
    // callbacks for view/ui entities updates
    private final CopyOnWriteArraySet<RosterEntityCallback> entityCallbacks =
            new CopyOnWriteArraySet<RosterEntityCallback>();

    /*
     * Data Client level callbacks for insert, update and delete of roster data
     */
    private final CopyOnWriteArraySet<DataClientInsertCallback> insertCallbacks = new CopyOnWriteArraySet<DataClientInsertCallback>();
    private final CopyOnWriteArraySet<DataClientUpdateCallback> updateCallbacks = new CopyOnWriteArraySet<DataClientUpdateCallback>();
    private final CopyOnWriteArraySet<DataClientDeleteCallback> deleteCallbacks = new CopyOnWriteArraySet<DataClientDeleteCallback>();

    /*
     * Observers notified when updated user items carry a presence change
     */
    private final CopyOnWriteArraySet<RosterUserPresenceObserver> presenceObservers = new CopyOnWriteArraySet<RosterUserPresenceObserver>();
    // own presence observers
    private final CopyOnWriteArraySet<MyPresenceObserver> myPresenceObservers = new CopyOnWriteArraySet<MyPresenceObserver>();
    // Data Client level callbacks receiver
    private final CopyOnWriteArraySet<DataClientItemsUpdateCallback> itemsUpdateCallbacks = new CopyOnWriteArraySet<DataClientItemsUpdateCallback>();

    /*
     * Main method to expose @Roster instance
     */
    public abstract Roster get();

    /**
     * Insert data provided via Roster instance.
     *
     * @param data {@link Roster}
     */
    public void insert(Roster data, final DataProviderCallback callback) {
        // Insert subscribers are notified only on success and before the caller's callback. On
        // error only the caller hears of it. callback must not be null on either path.
        insertImpl(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                // notify subscribers in case of any changes
                for (DataClientInsertCallback c : insertCallbacks) {
                    c.onInsert();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Synchronous form: subscribers are notified only when insertImpl returns true, and before the
     * result is returned.
     */
    public boolean insert(Roster data) {

        boolean res = insertImpl(data);

        // when Roster persisted/updated notify Data Client subscribers
        if (res) {
            for (DataClientInsertCallback c : insertCallbacks) {
                c.onInsert();
            }
        }
        return res;
    }

    // data providers internal API/extension point
    protected abstract boolean insertUsersImpl(Roster data);
    protected abstract boolean insertGroupsImpl(Roster data);

    /**
     * inserting {@link RosterUser} and {@link RosterGroup} items
     * */
    public boolean insertUsers(Roster data) {
        // Delegates directly, so unlike insert(Roster) no insert subscriber is notified.
        return insertUsersImpl(data);
    }

    public boolean insertGroups(Roster data) {
        return insertGroupsImpl(data);
    }

    /**
     * Update Roster
     *
     * @param callback result callback
     */
    public void update(final DataProviderCallback callback) {

        // Same rule as the asynchronous insert: update subscribers hear of success only, before
        // the caller's callback.
        updateImpl(new DataProviderCallback() {
            @Override
            public void onSuccess() {
                // notify subscribers in case of any changes
                for (DataClientUpdateCallback c : updateCallbacks) {
                    c.onUpdate();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public boolean update() {

        boolean res = updateImpl();

        // if Roster updated notify Data Client subscribers
        if (res) {
            for (DataClientUpdateCallback c : updateCallbacks) {
                c.onUpdate();
            }
        }

        return res;
    }

    /**
     * On true, insert subscribers are notified, not update subscribers.
     */
    public boolean noDiff() {

        boolean res = noDiffImpl();

        // on success notify Data Client insert subscribers
        if (res) {
            for (DataClientInsertCallback c : insertCallbacks) {
                c.onInsert();
            }
        }

        return res;
    }

    public abstract Roster obtain();

    public abstract void obtain(DataProviderObtainingCallback<Roster> dataProviderObtainingCallback);

    public void delete(Roster data, final DataProviderCallback callback) {
        deleteImpl(data, new DataProviderCallback() {
            @Override
            public void onSuccess() {
                // notify subscribers in case of any changes
                for (DataClientDeleteCallback c : deleteCallbacks) {
                    c.onDelete();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
    /**
     * Delete subscribers are notified only when deleteImpl returns true.
     */
    public boolean delete(Roster data) {

        boolean res = deleteImpl(data);

        // when Roster deleted notify Data Client subscribers
        if (res) {
            for (DataClientDeleteCallback c : deleteCallbacks) {
                c.onDelete();
            }
        }

        return res;
    }

    // data client internal API/extension point
    protected abstract boolean deleteUsersImpl(Roster data);
    protected abstract boolean deleteGroupsImpl(Roster data);

    /**
     * deleting {@link RosterUser} and {@link RosterGroup} items
     * */
    public boolean deleteUsers(Roster data) {
        // Delegates directly; no delete subscriber is notified.
        return deleteUsersImpl(data);
    }

    public boolean deleteGroups(Roster data) {
        return deleteGroupsImpl(data);
    }

    /**
     * Notify subscribers
     *
     * @param data of updated models
     */
    public void onItemsUpdated(Collection<? extends PersistableModel> data) {
        // notify global subscribers about items update
        for (DataClientItemsUpdateCallback c : itemsUpdateCallbacks) {
            // Every model is passed, not only users; the RosterUser filter below applies only to
            // presence observers.
            c.onUpdate(data);
        }

        // notify presence observers about user(s) presence state update
        for (PersistableModel model : data) {
            if (model instanceof RosterUser) {
                RosterUser user = (RosterUser) model;
                // Presence is read from a temporary field. Null or empty means no presence change,
                // and that user is skipped.
                String presence = user.getTmpFieldValue(RosterUser.PRESENCE_CHANGE);
                if (!TextUtils.isEmpty(presence)) {
                    // Each observer gets two calls per user: first a boolean that is true only
                    // when the code equals "online" ignoring case, then the raw code.
                    for (RosterUserPresenceObserver o : presenceObservers) {
                        // notify in general; if user is online or not
                        o.onUserAvailabilityChange(user, "online".equals(presence.toLowerCase()));

                        // notify with user presence code
                        o.onUserAvailabilityChange(user, presence);
                    }
                }
            }
        }
    }

    /**
     * Forwards the values unchanged to every observer, with no check for null or empty.
     */
    public void onMyPresenceDiff(String code, String message, String subStatus){
        for (MyPresenceObserver myPresenceObserver : myPresenceObservers) {
            myPresenceObserver.onMyPresenceDiff(code, message, subStatus);
        }
    }


    /*
     * Callbacks register methods
     */
    public void subscribe(DataClientInsertCallback c) {
        // Sets ignore a second registration of the same callback. Unsubscribing one never added
        // does nothing.
        insertCallbacks.add(c);
    }

    public void unsubscribe(DataClientInsertCallback c) {
        insertCallbacks.remove(c);
    }

    public void subscribe(DataClientUpdateCallback c) {
        updateCallbacks.add(c);
    }

    public void subscribe(DataClientDeleteCallback c) {
        deleteCallbacks.add(c);
    }

    public void subscribe(DataClientItemsUpdateCallback c) {
        itemsUpdateCallbacks.add(c);
    }

    /**
     * Goes into the set shared with every Roster attached to this client, so it starts receiving
     * that roster's entity events at once.
     */
    public void subscribe(RosterEntityCallback rec) {
        entityCallbacks.add(rec);
    }

    public void subscribe(RosterUserPresenceObserver o) {
        presenceObservers.add(o);
    }

    public void subscribe(MyPresenceObserver presenceObserver) {
        myPresenceObservers.add(presenceObserver);
    }

    public void unsubscribe(DataClientUpdateCallback c) {
        updateCallbacks.remove(c);
    }

    public void unsubscribe(DataClientDeleteCallback c) {
        deleteCallbacks.remove(c);
    }

    public void unsubscribe(DataClientItemsUpdateCallback c) {
        itemsUpdateCallbacks.remove(c);
    }

    public void unsubscribe(RosterEntityCallback rec) {
        entityCallbacks.remove(rec);
    }

    public void unsubscribe(RosterUserPresenceObserver o) {
        presenceObservers.remove(o);
    }

    public void unsubscribe(MyPresenceObserver presenceObserver) {
        myPresenceObservers.remove(presenceObserver);
    }

    public Collection<RosterEntityCallback> getRosterEntityCallbacks() {
        // Returns the live set, not a copy; Roster.attachEntityCallbacks depends on this to share
        // it.
        return this.entityCallbacks;
    }

    // data providers implementation internal extension point
    protected abstract boolean insertImpl(Roster data);

    /**
     * The public wrappers notify subscribers only when the implementation calls onSuccess on the
     * callback given here.
     */
    protected abstract void insertImpl(Roster data, DataProviderCallback callback);

    protected abstract boolean updateImpl();

    protected abstract void updateImpl(DataProviderCallback callback);

    protected abstract boolean noDiffImpl();

    protected abstract boolean deleteImpl(Roster data);

    protected abstract void deleteImpl(Roster data, DataProviderCallback callback);
}
