/*
 * A single enum instance passes roster operations from one built-in RosterDefaultClient on to
 * registered RosterDataClient instances. Every write goes to the default client first and reaches
 * registered clients only if that step succeeds. Reads come from the default client, or from a
 * registered client found by exact class. Callback variants gather client outcomes in
 * DataProviderCallbackWrapper so the caller is answered once. Boolean variants return only the
 * default client's result. onDataUpdate updates presence bookkeeping and online-group membership
 * on RosterUser items before handing the collection to every client.
 */
package com.galvevik.vera.grid.roster;

import android.text.TextUtils;

import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.roster.clients.Roster;
import com.galvevik.vera.grid.roster.clients.RosterDataClient;
import com.galvevik.vera.grid.roster.clients.RosterDataClientManagement;
import com.galvevik.vera.grid.roster.clients.RosterDefaultClient;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public enum RosterProvider implements RosterDataProvider, RosterDataClientManagement {

    INSTANCE {
        private final String tag = RosterProvider.class.getSimpleName();

        // Clients are keyed by toString(), so a client with the same string replaces an earlier
        // one. unregister needs a client whose toString() matches.
        private ConcurrentHashMap<String, RosterDataClient> clients = new ConcurrentHashMap<>();

        // The default client is held apart from the clients map; register and unregister both
        // refuse it.
        private RosterDefaultClient defaultRosterClient = new RosterDefaultClient();

        @Override
        public void register(final RosterDataClient client) throws IllegalArgumentException {
            if (client instanceof RosterDefaultClient) {
                throw new IllegalArgumentException(
                        "Not allowed to register Roster default data client.");
            }
            clients.put(client.toString(), client);
            // A newly registered client is seeded with the default client's current roster, when
            // there is one, so it starts from the same data.
            Roster roster = defaultRosterClient.get();
            if (roster != null) {
                client.insert(roster, new DataProviderCallback() {
                    @Override
                    public void onSuccess() {
                        // ok
                    }

                    @Override
                    public void onError(String message) {
                        // A seeding failure is raised as IllegalStateException from inside the
                        // callback rather than returned by register.
                        throw new IllegalStateException(message);
                    }
                });
            }
        }

        @Override
        public void unregister(RosterDataClient client) throws IllegalArgumentException {
            if (client instanceof RosterDefaultClient) {
                throw new IllegalArgumentException(
                        "Not allowed to unregister Roster default data client.");
            }
            clients.remove(client.toString());
        }

        @Override
        public void insert(final Roster roster, boolean partialInsert, final DataProviderCallback callback) {
            // partialInsert is not passed on. Registered clients are only reached from the default
            // client's success callback.
            defaultRosterClient.insert(roster, new DataProviderCallback() {
                @Override
                public void onSuccess() {
                    if (clients.isEmpty()) {
                        callback.onSuccess();
                    } else {
                        // The wrapper takes a copy of the client list, and the loop walks that
                        // same copy. The number of answers it waits for therefore equals the
                        // number of calls made.
                        DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
                        for (RosterDataClient client : wrapper.targets) {
                            client.insert(roster, wrapper);
                        }
                    }
                }

                @Override
                public void onError(String message) {
                    // When the default client fails, the caller gets its message and registered
                    // clients are never called.
                    callback.onError(message);
                }
            });
        }

        @Override
        public boolean insert(final Roster roster, boolean partialInsert) {
            boolean result = defaultRosterClient.insert(roster);
            if (result) {
                if (clients.isEmpty()) {
                    return true;
                } else {
                    // Return values from registered clients are dropped; the method's result
                    // reflects only the default client.
                    for (RosterDataClient client : clients.values()) {
                        client.insert(roster);
                    }
                    return result;
                }
            } else {
                return result;
            }
        }

        @Override
        public boolean insertUsers(Roster data) {
            boolean result = defaultRosterClient.insertUsers(data);
            if (result) {
                if (clients.isEmpty()) {
                    return true;
                } else {
                    for (RosterDataClient client : clients.values()) {
                        client.insertUsers(data);
                    }
                    return result;
                }
            } else {
                return result;
            }
        }

        @Override
        public boolean insertGroups(Roster data) {
            boolean result = defaultRosterClient.insertGroups(data);
            if (result) {
                if (clients.isEmpty()) {
                    return true;
                } else {
                    for (RosterDataClient client : clients.values()) {
                        client.insertGroups(data);
                    }
                    return result;
                }
            } else {
                return result;
            }
        }

        // Same order as the callback insert: the default client updates first, then registered
        // clients through one wrapper.
        @Override
        public void update(final DataProviderCallback callback) {
            defaultRosterClient.update(new DataProviderCallback() {
                @Override
                public void onSuccess() {
                    if (clients.isEmpty()) {
                        callback.onSuccess();
                    } else {
                        DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
                        for (RosterDataClient client : wrapper.targets) {
                            client.update(wrapper);
                        }
                    }
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        }

        @Override
        public boolean update() {
            boolean result = defaultRosterClient.update();
            if (result) {
                if (clients.isEmpty()) {
                    return true;
                } else {
                    for (RosterDataClient client : clients.values()) {
                        client.update();
                    }
                    return result;
                }
            } else {
                return result;
            }
        }

        @Override
        public boolean noDiff() {
            // Registered clients are asked only when the default client returns true. Their
            // answers do not change the result.
            boolean result = defaultRosterClient.noDiff();
            if (result) {
                if (clients.isEmpty()) {
                    return true;
                } else {
                    for (RosterDataClient client : clients.values()) {
                        client.noDiff();
                    }
                    return result;
                }
            } else {
                return result;
            }
        }

        @Override
        public void delete(final Roster roster, final DataProviderCallback callback) {
            defaultRosterClient.delete(roster, new DataProviderCallback() {
                @Override
                public void onSuccess() {
                    if (clients.isEmpty()) {
                        callback.onSuccess();
                    } else {
                        DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
                        for (RosterDataClient client : wrapper.targets) {
                            client.delete(roster, wrapper);
                        }
                    }
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        }

        @Override
        public boolean delete(Roster data) {
            boolean result = defaultRosterClient.delete(data);
            if (result) {
                if (clients.isEmpty()) {
                    return true;
                } else {
                    for (RosterDataClient client : clients.values()) {
                        client.delete(data);
                    }
                    return result;
                }
            } else {
                return result;
            }
        }

        @Override
        public boolean deleteUsers(Roster data) {
            boolean result = defaultRosterClient.deleteUsers(data);
            if (result) {
                if (clients.isEmpty()) {
                    return true;
                } else {
                    for (RosterDataClient client : clients.values()) {
                        client.deleteUsers(data);
                    }
                    return result;
                }
            } else {
                return result;
            }
        }

        @Override
        public boolean deleteGroups(Roster data) {
            boolean result = defaultRosterClient.deleteGroups(data);
            if (result) {
                if (clients.isEmpty()) {
                    return true;
                } else {
                    for (RosterDataClient client : clients.values()) {
                        client.deleteGroups(data);
                    }
                    return result;
                }
            } else {
                return result;
            }
        }

        @Override
        public void obtain(final DataProviderObtainingCallback<Roster> callback) {
            // Only the default client is consulted; registered clients play no part in obtain.
            defaultRosterClient.obtain(callback);
        }

        @Override
        public Roster obtain() {
            return defaultRosterClient.obtain();
        }

        @Override
        public RosterDataClient getDefaultDataClient() {
            return defaultRosterClient;
        }

        @Override
        public Roster get() {
            return defaultRosterClient.get();
        }

        @Override
        public Roster getData(Class clazz) {
            // This case is handled separately because findClient searches only registered clients,
            // which never include the default one.
            if (clazz.equals(RosterDefaultClient.class)) {
                return getData();
            }
            RosterDataClient client = findClient(clazz);
            if (client != null) return client.get();
            else return null;
        }

        @Override
        public Roster getData() {
            return defaultRosterClient.get();
        }

        // Matching is by exact class, so a subclass instance does not match. If several clients
        // share a class, the first one met in map iteration wins.
        private RosterDataClient findClient(Class clazz) {
            for (RosterDataClient client : clients.values()) {
                if (client.getClass().equals(clazz)) return client;
            }
            return null;
        }

        @Override
        public void getData(Class clazz, final DataProviderObtainingCallback<Roster> callback) {
            // Unlike the synchronous getData, RosterDefaultClient.class is not handled separately
            // here, so it reaches the not-registered error branch.
            final RosterDataClient client = findClient(clazz);
            if (client != null) {
                final Roster data = client.get();
                if (data != null) {
                    callback.onSuccess(data);
                } else {
                    // When the matched client has no data, it is filled from the default client's
                    // roster. The caller gets that roster only after the client's insert succeeds.
                    defaultRosterClient.obtain(new DataProviderObtainingCallback<Roster>() {
                        @Override
                        public void onSuccess(final Roster roster) {
                            client.insert(roster, new DataProviderCallback() {
                                @Override
                                public void onSuccess() {
                                    callback.onSuccess(roster);
                                }

                                @Override
                                public void onError(String message) {
                                    callback.onError(message);
                                }
                            });
                        }

                        @Override
                        public void onError(String message) {
                            callback.onError(message);
                        }
                    });
                }
            } else {
                callback.onError("Roster client not registered: " + clazz);
            }
        }

        @Override
        public void onMyPresenceDiff(String presenceCode, String presenceMessage, String presenceSubStatus) {
            defaultRosterClient.onMyPresenceDiff(presenceCode, presenceMessage, presenceSubStatus);
        }

        @Override
        public void onDataUpdate(final Collection<? extends PersistableModel> collection) {
            for (PersistableModel persistableModel : collection) {
                if (persistableModel instanceof RosterUser) {
                    RosterUser rosterUser = (RosterUser) persistableModel;
                    // last_known_presence in the temporary map records the last presence seen, so
                    // PRESENCE_CHANGE is set only on a transition. Example: last seen "online" and
                    // incoming "away" sets both values to "away". A second "away" clears
                    // PRESENCE_CHANGE. An empty incoming code also clears it.
                    String localPresenceCode = rosterUser.getTmpFieldValue("last_known_presence");
                    String actualPresenceCode = rosterUser.getFieldValue(RosterUser.PRESENCE_CODE);
                    if (!TextUtils.isEmpty(actualPresenceCode) && !actualPresenceCode.equals(localPresenceCode)) {
                        rosterUser.setTmpFieldValue("last_known_presence", actualPresenceCode);
                        rosterUser.setTmpFieldValue(RosterUser.PRESENCE_CHANGE, actualPresenceCode);
                        RosterGroup onlineRosterGroup = null;
                        // The last group whose TYPE equals "online", ignoring case, is kept. get()
                        // must return a roster here, because it is dereferenced directly.
                        for (RosterGroup g : defaultRosterClient.get().getGroups()) {
                            if ("online".equalsIgnoreCase(g.getFieldValue(RosterGroup.TYPE))) {
                                onlineRosterGroup = g;
                            }
                        }
                        if (onlineRosterGroup != null) {
                            String onlineGroupId = onlineRosterGroup.getFieldValue(RosterGroup.ID);
                            // "offline" and "on-device" remove the user from the online group. Any
                            // other non-empty code, such as "away", adds the user; addGroup
                            // ignores a repeat.
                            if ("offline".equalsIgnoreCase(actualPresenceCode) || "on-device".equalsIgnoreCase(actualPresenceCode))
                                rosterUser.removeGroup(onlineGroupId);
                            else rosterUser.addGroup(onlineGroupId);

                        } else LogNonFatalsHelper.log(RosterProvider.class, "onDataUpdate", new IllegalStateException("No 'online' group found [1]."));

                    } else
                        rosterUser.clearTmpFieldValue(RosterUser.PRESENCE_CHANGE);
                }
            }

            // The default client receives the collection after the presence changes above, then
            // each registered client receives the same collection.
            defaultRosterClient.onItemsUpdated(collection);
            for (RosterDataClient client : clients.values()) {
                client.onItemsUpdated(collection);
            }
        }

        // Counts client outcomes and answers the caller once, when successes plus failures equal
        // the number of clients dispatched to.
        final class DataProviderCallbackWrapper implements DataProviderCallback {
            /**
             * Counts error answers only; clientsAnswered counts successes and errors together.
             */
            final AtomicInteger clientsFailed = new AtomicInteger();
            final AtomicInteger clientsAnswered = new AtomicInteger();
            /**
             * The client list is copied when the wrapper is built, so the expected count stays
             * fixed while answers arrive.
             */
            final Collection<RosterDataClient> targets = new ArrayList<>(clients.values());
            DataProviderCallback callback;

            DataProviderCallbackWrapper(DataProviderCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onSuccess() {
                // Only the answer that brings the total to the target count reaches the caller. It
                // reports success only if no error was counted by then.
                int passed = clientsAnswered.incrementAndGet();
                int failed = clientsFailed.get();
                int size = targets.size();
                if (passed == size) {
                    if (failed == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onError("Not all clients succeed.");
                    }
                }
            }

            @Override
            public void onError(String message) {
                // An error increments both counters. Example with three targets answering success,
                // error, success: the third answer sees passed 3 and failed 1, and reports an
                // error.
                clientsFailed.incrementAndGet();
                int passed = clientsAnswered.incrementAndGet();
                int size = targets.size();
                if (passed == size) {
                    // The caller receives a fixed message; the client's own message is not
                    // forwarded.
                    callback.onError("Not all clients succeed.");
                }
            }
        }
    }
}
