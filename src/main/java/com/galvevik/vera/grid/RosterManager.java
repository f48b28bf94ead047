/*
 * Keeps the local roster held by RosterProvider in step with the server's roster channel, and
 * sends roster edits to that channel. Each outgoing call checks its arguments, pushes a named
 * command with a JSON body built by RosterMapper, and passes push errors to the grid error
 * manager. Incoming topics are bound to callbacks by getListenerMap. Each callback queues its
 * envelope on a single-thread executor, so full loads, group, user and member diffs, and presence
 * changes are applied one at a time in arrival order. Handlers write through RosterProvider and
 * hand affected items to its onDataUpdate. A failed full load triggers a bounded re-fetch, counted
 * in a static field that all instances share.
 */
package com.galvevik.vera.grid;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.RosterMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.roster.DiffRosterGroupOperation;
import com.galvevik.vera.grid.roster.DiffRosterMemberOperation;
import com.galvevik.vera.grid.roster.DiffRosterUserOperation;
import com.galvevik.vera.grid.roster.IRosterManager;
import com.galvevik.vera.grid.roster.RosterGroup;
import com.galvevik.vera.grid.roster.RosterGroupDiffOperationAddValue;
import com.galvevik.vera.grid.roster.RosterProvider;
import com.galvevik.vera.grid.roster.RosterUpdateListener;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.roster.RosterUserDiffOperationAddValue;
import com.galvevik.vera.grid.roster.clients.Roster;
import com.galvevik.vera.grid.roster.clients.RosterDataClient;
import com.galvevik.vera.grid.roster.clients.RosterDefault;
import com.galvevik.vera.grid.roster.clients.RosterDefaultClient;
import com.galvevik.vera.grid.roster.diff.DiffResult;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RosterManager extends GridConnectedManager<RosterUpdateListener, RosterManager.RosterEvent>
        implements IRosterManager, ChannelStackListener {

    /**
     * Keys under which the signed-in user's presence values are kept in DataStoreManager; the
     * presence handlers below write the code and sub-status keys.
     */
    public static final String MY_PRESENCE_CODE = "my_presence_code_key";
    public static final String MY_PRESENCE_SUB_STATUS = "my_presence_sub_status_key";
    public static final String MY_PRESENCE_COLOR = "my_presence_color_key";

    // Max number of roster fetch retries
    private static final int MAX_FETCH_COUNT = 10;

    /**
     * Counts re-fetches requested since the last successful full load. It is static, so every
     * RosterManager instance shares one count, and only shouldFetch and resetFetchCounter change
     * it.
     */
    private static int FETCH_COUNTER = 0;

    private static String tag = "RosterManager";

    /**
     * Received when a connecting user's status list changes.
     */
    public static final String ON_MY_PRESENCE_LIST = "my_presence_list";

    /**
     * Received when a connecting user's status differs from the last one reported.
     */
    public static final String ON_MY_PRESENCE_DIFF = "my_presence_diff";

    /**
     * Received when the roster updates.
     */
    private static final String ON_ROSTER_FULL = "roster_full";

    /**
     * Received when the groups roster updates.
     */
    public static final String ON_GROUP_DIFF = "group_diff";

    /**
     * Received when the users roster updates.
     */
    public static final String ON_USER_DIFF = "user_diff";

    /**
     * Received when the members roster updates.
     */
    public static final String ON_MEMBER_DIFF = "member_diff";

    public static final String ON_N0N_USER_EXTENSION_DIFF = "non_user_extension_diff";

    /**
     * Plain Gson used only by memberDiffEvent; group and user diffs build their own instance
     * because each needs a different deserializer for DiffAddOperationValue.
     */
    private final Gson gson = new Gson();
    /**
     * One worker thread runs every inbound handler plus client registration and unregistration, so
     * roster writes never overlap and are applied in the order their tasks were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The map containing all event topics to listener bindings between them
     *
     * @return the map used for listeners
     */
    Map<String, IMessageCallback> getListenerMap() {
        // A new map is built on each call, binding six topics; the private roster_full topic is
        // reachable only through this map. The callback fields it reads are instance initializers,
        // so they are already set before any caller can reach this method.
        final Map<String, IMessageCallback> map = new HashMap<>();

        map.put(ON_ROSTER_FULL, mRosterFullListener);
        map.put(ON_GROUP_DIFF, mGroupDiffListener);
        map.put(ON_USER_DIFF, mUserDiffListener);
        map.put(ON_MEMBER_DIFF, mMemberDiffListener);
        map.put(ON_MY_PRESENCE_DIFF, mMyPresenceDiffListener);
        map.put(ON_MY_PRESENCE_LIST, mMyPresenceListListener);

        return map;
    }

    @Override
    public void createPrivateGroup(String name) {
        // TextUtils.isEmpty is true for null and for an empty string, so such a name returns
        // without a push and without any error report.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        Log.d(tag, "createPrivateGroup() called with: name = [" + name + "]");

        // Nothing is written locally on success; the local roster changes only when the handlers
        // below apply an incoming message.
        grid.getRosterChannelInternal().push("group_create_private", RosterMapper.mapGroupCreatePrivateToJsonNode(name), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(GridError error) {
                // Push failures go to the grid's error manager instead of back to the caller, who
                // gets no return value.
                grid.getErrorManager().prepareGridError(error);
            }
        });
    }

    @Override
    public void updatePrivateGroup(String groupId, String name) {
        // Both the group id and the new name must be non-empty; otherwise the call is dropped
        // silently.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(name)) {
            return;
        }

        Log.d(tag, "updatePrivateGroup() called with: groupId = [" + groupId + "], name = [" + name + "]");

        grid.getRosterChannelInternal().push("group_update_private", RosterMapper.mapGroupUpdatePrivateToJsonNode(groupId, name),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {
                        grid.getErrorManager().prepareGridError(error);
                    }
                });
    }

    @Override
    public void deletePrivateGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        Log.d(tag, "deletePrivateGroup() called with: groupId = [" + groupId + "]");

        grid.getRosterChannelInternal().push("group_delete_private", RosterMapper.mapGroupDeletePrivateToJsonNode(groupId),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {
                        grid.getErrorManager().prepareGridError(error);
                    }
                });
    }

    @Override
    public void addMember(String groupId, String... members) {
        // Arrays.asList wraps the varargs, so a call with no members produces an empty list, and
        // the list overload then sends nothing.
        addMember(groupId, Arrays.asList(members));
    }

    @Override
    public void addMember(String groupId, List<String> members) {
        // A list with no members is dropped before any push, just like an empty group id.
        if (TextUtils.isEmpty(groupId) || members.isEmpty()) {
            return;
        }

        // member_add and member_remove share one body format from mapMemberAddOrRemoveToJsonNode;
        // only the command name differs between them.
        grid.getRosterChannelInternal().push("member_add", RosterMapper.mapMemberAddOrRemoveToJsonNode(groupId, members),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {
                        grid.getErrorManager().prepareGridError(error);
                    }
                });
    }

    @Override
    public void removeMember(String groupId, String... members) {
        removeMember(groupId, Arrays.asList(members));
    }

    @Override
    public void removeMember(String groupId, List<String> members) {
        if (TextUtils.isEmpty(groupId) || members.isEmpty()) {
            return;
        }

        grid.getRosterChannelInternal().push("member_remove", RosterMapper.mapMemberAddOrRemoveToJsonNode(groupId, members),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {
                        grid.getErrorManager().prepareGridError(error);
                    }
                });
    }

    @Override
    public void addFavoriteMember(String... members) {
        addFavoriteMember(Arrays.asList(members));
    }

    @Override
    public void addFavoriteMember(List<String> members) {
        // Favourite commands carry no group id, so only the member list is checked.
        if (members.isEmpty()) {
            return;
        }

        // Adding and removing favourites use the same body builder,
        // mapFavoriteAddOrRemoveToJsonNode, and differ only in the command name.
        grid.getRosterChannelInternal().push("member_add_to_favorite_group", RosterMapper.mapFavoriteAddOrRemoveToJsonNode(members),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {
                        grid.getErrorManager().prepareGridError(error);
                    }
                });
    }

    @Override
    public void removeFavoriteMember(String... members) {
        removeFavoriteMember(Arrays.asList(members));
    }

    @Override
    public void removeFavoriteMember(List<String> members) {
        if (members.isEmpty()) {
            return;
        }

        grid.getRosterChannelInternal().push("member_remove_from_favorite_group", RosterMapper.mapFavoriteAddOrRemoveToJsonNode(members),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {
                        grid.getErrorManager().prepareGridError(error);
                    }
                });
    }

    @Override
    public boolean isFavouriteMember(RosterUser member) {
        // Answers from the roster already loaded in the provider, without asking the server; a
        // null roster yields false.
        RosterDefault roster = getRoster();

        if (roster != null) {
            for (RosterGroup group : roster.getGroups()) {
                // A group counts only when its TYPE field is exactly "favorite" and the member's
                // group list contains that group's ID. For example, a favorite group with ID g7
                // and a member whose groups are [g2, g7] gives true.
                if (group.getFieldValue(RosterGroup.TYPE) != null && "favorite".equals(group.getFieldValue(RosterGroup.TYPE)) &&
                        member.getGroups().contains(group.getFieldValue(RosterGroup.ID))) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public RosterDefault getRoster() {
        // The cast relies on the provider holding RosterDefault data for RosterDefaultClient.
        return (RosterDefault) RosterProvider.INSTANCE.getData(RosterDefaultClient.class);
    }

    @Override
    public void registerClient(final RosterDataClient client) {
        // obtain() is queued ahead of register() on the same thread. The client is therefore
        // registered only after every roster task queued before this call has finished and
        // obtain() has run.
        executor.execute(() -> {
            RosterProvider.INSTANCE.obtain();
            RosterProvider.INSTANCE.register(client);
        });
    }

    @Override
    public void unregisterClient(final RosterDataClient client) {
        // Also queued on the executor, so it runs after any registerClient task queued before it,
        // never between that task's obtain and register.
        executor.execute(() -> RosterProvider.INSTANCE.unregister(client));
    }

    @Override
    public void onError(GridError error) {
        // A channel error clears nothing; it only queues another obtain() behind any pending
        // roster tasks.
        executor.execute(RosterProvider.INSTANCE::obtain);
    }

    @Override
    public void onJoin(Envelope envelope) {
        // Runs on the caller's thread, not the executor, and goes to the public subscriber list,
        // while the roster handlers notify the internal list.
        notifyObservers(RosterEvent.ROSTER_UPDATE);
    }

    // Listeners

    private final IMessageCallback mRosterFullListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "mRosterFullListener() called with: envelope = [" + envelope + "]");
            // Each listener only logs and enqueues; the lambda captures the envelope, and the
            // executor thread parses it later.
            executor.execute(() -> rosterFullEvent(envelope));
        }
    };

    private final IMessageCallback mGroupDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "mGroupDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> groupDiffEvent(envelope));
        }
    };

    private final IMessageCallback mUserDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "mUserDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> userDiffEvent(envelope));
        }
    };

    private final IMessageCallback mMemberDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "mMemberDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> memberDiffEvent(envelope));
        }
    };

    private final IMessageCallback mMyPresenceDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(tag, "mMyPresenceDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> myPresenceDiffEvent(envelope));
        }
    };

    private final IMessageCallback mMyPresenceListListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            executor.execute(() -> myPresenceListEvent(envelope));
        }
    };

    // Event Handlers

    enum RosterEvent {
        /**
         * ROSTER_FULL follows a full load or a confirmed no-diff; ROSTER_UPDATE follows a join or
         * a successful provider update.
         */
        ROSTER_FULL,
        ROSTER_UPDATE
    }

    /**
     * Invoked when a RosterFull message is received.
     *
     * @param envelope the envelope containing an Opaque Envelope
     */
    protected void rosterFullEvent(Envelope envelope) {
        // Reset Roster database
        if (RosterProvider.INSTANCE.delete(null)) {
            // Update and notify listeners
            Roster roster = com.galvevik.vera.grid.roster.RosterMapper.MAP.fromJson(envelope.getPayload());

            if (RosterProvider.INSTANCE.insert(roster, false)) {
                //When we have successfully added roster data, reset the fetch counter
                resetFetchCounter();
                // Resetting before notifying gives the next streak of failures the full budget of
                // re-fetches again.
                notifyInternalObservers(RosterEvent.ROSTER_FULL);
            } else {
                // Both failure branches log, then ask shouldFetch, which counts this attempt. With
                // a limit of 10, the first ten failures in a row each push fetch_all, and the
                // eleventh stops the loop and resets the count to zero.
                LogNonFatalsHelper.log(RosterManager.class, "rosterFullEvent", new IllegalStateException("Couldn't insert full roster."));
                if (shouldFetch()) {
                    fetchAll();
                }
            }
        } else {
            // Reached when delete(null) fails; in that case the new payload is never parsed.
            LogNonFatalsHelper.log(RosterManager.class, "rosterFullEvent", new IllegalStateException("Couldn't insert full roster."));
            if (shouldFetch()) {
                fetchAll();
            }
        }
    }

    /**
     * Invoked when a roster GroupUpdate message is received.
     *
     * @param envelope the envelope containing an Opaque Envelope
     */
    protected void groupDiffEvent(Envelope envelope) {
        // Get roster
        Roster roster = RosterProvider.INSTANCE.obtain();
        // The Jackson payload is turned back into a JSON string so Gson can parse it, and the same
        // string is attached to every failure log.
        String source = envelope.getPayload().toString();
        // Built on each call because DiffAddOperationValue must be read as
        // RosterGroupDiffOperationAddValue here, while the user handler maps it to a user type.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(DiffAddOperationValue.class, new DiffAddDeserializer<>(RosterGroupDiffOperationAddValue.class))
                .create();

        DiffRosterGroupOperation diffOperation = gson.fromJson(source, DiffRosterGroupOperation.class);

        // A noDiff marker means there is nothing to apply; the provider is told through
        // noDiffEvent and the handler stops.
        if (diffOperation.getNoDiff() != null) {
            Log.d(tag, "groupDiffEvent: no diff received");
            noDiffEvent();
            return;
        }

        Log.d(tag, "groupDiffEvent: valid version increment");

        // Update our linked Roster object with the diff object
        DiffResult<RosterGroup> diffResult = com.galvevik.vera.grid.roster.RosterMapper.MAP.performGroupDiffOperation(diffOperation, roster);

        // If isSuccess is false, the mapper could not apply the diff. This is logged as a parser
        // failure, and nothing is written to the provider.
        if (diffResult.isSuccess()) {
            // Update provider
            RosterDefault rosterDefault = new RosterDefault();

            Map<DiffResult.DIFF_TYPE, Collection<RosterGroup>> collectionMap = diffResult.getAffected();
            // Collects the groups from every entry processed so far; LinkedHashSet drops
            // duplicates and keeps first-seen order.
            Set<RosterGroup> affectedGroups = new LinkedHashSet<>();

            for (Map.Entry<DiffResult.DIFF_TYPE, Collection<RosterGroup>> entry : collectionMap.entrySet()) {
                affectedGroups.addAll(entry.getValue());
                // Entries are applied in the map's iteration order. Any db failure returns at
                // once, so later entries are not applied and no later notification is sent.
                switch (entry.getKey()) {
                    case ADDED:
                        rosterDefault = new RosterDefault();
                        // ADDED and REMOVED groups are written with insertGroups and deleteGroups,
                        // while UPDATED entries go through a full provider update instead.
                        rosterDefault.addGroups(entry.getValue());

                        if (!RosterProvider.INSTANCE.insertGroups(rosterDefault)) {
                            Log.e(tag, "groupDiffEvent: db operation failed");
                            LogNonFatalsHelper.log(RosterManager.class, "groupDiffEvent", new IllegalStateException("Unsuccessful update of the group diff (db) JSON:\n" + source));
                            return;
                        }
                        break;
                    case REMOVED:
                        rosterDefault = new RosterDefault();
                        rosterDefault.addGroups(entry.getValue());

                        if (!RosterProvider.INSTANCE.deleteGroups(rosterDefault)) {
                            Log.e(tag, "groupDiffEvent: db operation failed");
                            LogNonFatalsHelper.log(RosterManager.class, "groupDiffEvent", new IllegalStateException("Unsuccessful update of the group diff (db) JSON:\n" + source));
                            return;
                        }
                        break;
                    case UPDATED:
                        // Add back to provider and notify listeners
                        if (updateRoster()) {
                            // Passes the accumulated set, so groups from ADDED or REMOVED entries
                            // iterated earlier are notified too. For example, map order ADDED{a},
                            // UPDATED{b} notifies {a, b}.
                            notifyGroupsAffected(affectedGroups);
                        } else {
                            Log.e(tag, "groupDiffEvent: db operation failed");
                            LogNonFatalsHelper.log(RosterManager.class, "groupDiffEvent", new IllegalStateException("Unsuccessful update of the group diff (db) JSON:\n" + source));
                            return;
                        }
                        break;
                }
            }

            Log.d(tag, "groupDiffEvent: successful insert into database");
        } else {
            LogNonFatalsHelper.log(RosterManager.class, "groupDiffEvent", new IllegalStateException("Unsuccessful update of the group diff (parser) JSON:\n" + source));
        }
    }

    /**
     * Invoked when a roster UserUpdate message is received.
     *
     * @param envelope the envelope containing an Opaque Envelope
     */
    protected void userDiffEvent(Envelope envelope) {
        // Get roster
        Roster roster = RosterProvider.INSTANCE.obtain();
        String source = envelope.getPayload().toString();
        // Same pattern as the group handler, but the add value is read as
        // RosterUserDiffOperationAddValue.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(DiffAddOperationValue.class, new DiffAddDeserializer<>(RosterUserDiffOperationAddValue.class))
                .create();

        DiffRosterUserOperation diffOperation = gson.fromJson(source, DiffRosterUserOperation.class);

        if (diffOperation.getNoDiff() != null) {
            Log.d(tag, "userDiffEvent: no diff received");
            noDiffEvent();
            return;
        }

        // Update our linked Roster object with the diff object
        DiffResult<RosterUser> diffResult = com.galvevik.vera.grid.roster.RosterMapper.MAP.performUserDiffOperation(diffOperation, roster);

        if (diffResult.isSuccess()) {
            Map<DiffResult.DIFF_TYPE, Collection<RosterUser>> collectionMap = diffResult.getAffected();

            // Unlike the group handler, each entry starts with its own RosterDefault and its own
            // user set, so a notification covers only that entry.
            for (Map.Entry<DiffResult.DIFF_TYPE, Collection<RosterUser>> entry : collectionMap.entrySet()) {
                // Update provider
                RosterDefault rosterDefault = new RosterDefault();
                Set<RosterUser> affectedUsers = new LinkedHashSet<>();

                // Users with a null or empty uuid are left out of every write and notification.
                // For example, user u1 plus one user with an empty uuid leaves only u1.
                for (RosterUser user : entry.getValue()) {
                    if(!TextUtils.isEmpty(user.getUuid())) {
                        affectedUsers.add(user);
                    }
                }
                // Inside this switch, continue moves to the next entry on success, while break
                // leaves the switch for the failure report below, which ends the handler.
                switch (entry.getKey()) {
                    case ADDED:
                        for (RosterUser user : entry.getValue()) {
                            if(!TextUtils.isEmpty(user.getUuid())) {
                                rosterDefault.addUser(user);
                            }
                        }

                        if (!RosterProvider.INSTANCE.insertUsers(rosterDefault)) {
                            Log.e(tag, "userAddEvent: db operation failed");
                            break;
                        }
                        continue;
                    case REMOVED:
                        rosterDefault.addUsers(affectedUsers);

                        if (!RosterProvider.INSTANCE.deleteUsers(rosterDefault)) {
                            Log.e(tag, "userAddEvent: db operation failed");
                            break;
                        }
                        continue;
                    case UPDATED:
                        // Add back to provider and notify listeners
                        if (updateRoster()) {
                            notifyUsersAffected(affectedUsers);
                            continue;
                        }
                        Log.e(tag, "userDiffEvent: db operation failed");
                        break;
                    // Any other diff type is skipped without a report.
                    default:
                        continue;
                }

                // A db operation failed: report the roster state for the affected users
                int rosterSize = 0;
                // The report lists every user of every entry, including those skipped for an empty
                // uuid, not just the users of the entry that failed.
                StringBuilder rosterUsers = new StringBuilder();

                // roster is the object that was passed to performUserDiffOperation, so the size
                // and membership checks see it as that call left it.
                if (roster != null && roster.getUsers() != null) {
                    rosterSize = roster.getUsers().size();

                    for (Collection<RosterUser> users : collectionMap.values()) {
                        for (RosterUser user : users) {
                            // A newline goes before each user except the first. For example, A (in
                            // the roster) and B (not) give "User is part of roster with requested
                            // id: A" and then "User is not part of roster with requested id: B" on
                            // the next line.
                            if (!rosterUsers.toString().isEmpty()) {
                                rosterUsers.append("\n");
                            }
                            if (roster.getUsers().contains(user)) {
                                rosterUsers.append("User is part of roster with requested id: ");
                            } else {
                                rosterUsers.append("User is not part of roster with requested id: ");
                            }
                            rosterUsers.append(user.getFieldValue(RosterUser.ID));
                        }
                    }
                } else {
                    rosterUsers.append("Roster is null/No user is available.");
                }

                LogNonFatalsHelper.log(RosterManager.class, "userDiffEvent", new IllegalStateException("Unsuccessful update of the user diff (db) JSON:\n" + source
                        + ",\nRoster size: " + rosterSize + ",\nRoster users:\n " + rosterUsers));
                // Returning here skips the remaining entries and the success log.
                return;
            }

            Log.d(tag, "userDiffEvent: successful insert into database");
        } else {
            // On a mapper failure only the roster size is attached, not the per-user list.
            int rosterSize = 0;

            if (roster != null && roster.getUsers() != null) {
                rosterSize = roster.getUsers().size();
            }

            LogNonFatalsHelper.log(RosterManager.class, "userDiffEvent", new IllegalStateException("Unsuccessful update of the user diff (parser) JSON:\n" + source + ",\nRoster size: " + rosterSize));
        }
    }

    /**
     * Invoked when a roster MemberUpdate message is received.
     *
     * @param envelope the envelope containing an Opaque Envelope
     */
    protected void memberDiffEvent(Envelope envelope) {
        // Get roster
        Roster roster = RosterProvider.INSTANCE.obtain();
        String source = envelope.getPayload().toString();
        // Member diffs use the shared plain Gson field, since there is no add value type to
        // register.
        DiffRosterMemberOperation diffOperation = gson.fromJson(source, DiffRosterMemberOperation.class);

        if (diffOperation.getNoDiff() != null) {
            Log.d(tag, "memberDiffEvent: no diff received");
            noDiffEvent();
            return;
        }

        // Update our linked Roster object with the diff object
        DiffResult<RosterUser> diffResult = com.galvevik.vera.grid.roster.RosterMapper.MAP.performMemberDiffOperation(diffOperation, roster);

        if (diffResult.isSuccess()) {
            Map<DiffResult.DIFF_TYPE, Collection<RosterUser>> collectionMap = diffResult.getAffected();
            Set<RosterUser> affectedUsers = new LinkedHashSet<>();

            // The set is shared across all entries, so the final notification covers each affected
            // user once, in first-seen order.
            for (Map.Entry<DiffResult.DIFF_TYPE, Collection<RosterUser>> entry : collectionMap.entrySet()) {
                affectedUsers.addAll(entry.getValue());

                switch (entry.getKey()) {
                    // All three diff types are handled alike: the provider's update() runs once
                    // per entry, and each success fires an internal ROSTER_UPDATE.
                    case ADDED:
                    case REMOVED:
                    case UPDATED:
                        if (!updateRoster()) {
                            Log.e(tag, "memberDiffEvent: db operation failed");
                            LogNonFatalsHelper.log(RosterManager.class, "memberDiffEvent", new IllegalStateException("Unsuccessful update of the member diff (db) JSON:\n" + source));
                            // Still notify the users collected so far
                            notifyUsersAffected(affectedUsers);
                            // On failure, users gathered up to and including the failing entry are
                            // still passed to onDataUpdate before returning; later entries are not
                            // processed.
                            return;
                        }
                        break;
                }
            }

            Log.d(tag, "memberDiffEvent: successful insert into database");

            // Reached only after every entry's update has succeeded.
            notifyUsersAffected(affectedUsers);
        } else {
            LogNonFatalsHelper.log(RosterManager.class, "memberDiffEvent", new IllegalStateException("Unsuccessful update of the member diff (parser) JSON:\n" + source));
        }
    }

    private void myPresenceListEvent(Envelope envelope) {
        // Get the payload of the envelope
        JsonNode payload = envelope.getPayload();
        // Missing fields default to empty strings, so a payload without a code stores an empty
        // code.
        String presenceMessage = "";
        String presenceCode = "";
        String presenceSubStatus = "";

        if (payload.has(RosterUser.PRESENCE_MESSAGE)) {
            presenceMessage = payload.get(RosterUser.PRESENCE_MESSAGE).asText();
        }

        if (payload.has(RosterUser.PRESENCE_CODE)) {
            presenceCode = payload.get(RosterUser.PRESENCE_CODE).asText();
        }

        // The sub-status key is read by its literal name, while message and code use RosterUser
        // constants.
        if (payload.has("presence_sub_status")) {
            presenceSubStatus = payload.get("presence_sub_status").asText();
        }

        // Only the code and sub-status are saved; the message is passed to the provider but not
        // stored.
        DataStoreManager.INSTANCE.putString(MY_PRESENCE_CODE, presenceCode);
        DataStoreManager.INSTANCE.putString(MY_PRESENCE_SUB_STATUS, presenceSubStatus);

        notifyMyPresenceDiff(presenceCode, presenceMessage, presenceSubStatus);
    }

    protected void myPresenceDiffEvent(Envelope envelope) {
        // Get the payload of the envelope
        JsonNode payload = envelope.getPayload();
        String presenceMessage = "";
        String presenceCode = "";
        String presenceSubStatus = "";

        // Expects an "updated" array of objects, each with a path array and a value; entries
        // without an array path are skipped.
        if (payload.has("updated")) {
            for (JsonNode e : payload.get("updated")) {
                if (e.has("path") && e.get("path").isArray()) {
                    /*
                     * NOTE: We do not currently handle "deep" paths.
                     * Only first level paths
                     */
                    JsonNode path = e.get("path");
                    // Only the first path element is matched, so a path like [presence_code, x] is
                    // treated as an update of presence_code itself.
                    String node = path.get(0).asText();

                    // A later entry for the same field overwrites an earlier one; an entry whose
                    // first path element matches none of the three fields is ignored.
                    if ("presence_code".equals(node) && e.has("value")) {
                        presenceCode = e.get("value").asText();
                    } else if ("presence_message".equals(node) && e.has("value")) {
                        presenceMessage = e.get("value").asText();
                    } else if ("presence_sub_status".equals(node) && e.has("value")) {
                        presenceSubStatus = e.get("value").asText();
                    }
                }
            }
        }

        // Fields not named in this diff keep their empty defaults. For example,
        // updated=[{path:[presence_message], value:x}] stores "" for both the code and the
        // sub-status.
        DataStoreManager.INSTANCE.putString(MY_PRESENCE_CODE, presenceCode);
        DataStoreManager.INSTANCE.putString(MY_PRESENCE_SUB_STATUS, presenceSubStatus);

        notifyMyPresenceDiff(presenceCode, presenceMessage, presenceSubStatus);
    }

    @Override
    protected void notifyObservers(RosterEvent topic, Object... data) {
        // The data arguments are ignored; each public subscriber gets the callback that matches
        // the topic.
        for (RosterUpdateListener listener : mSubscriberList) {
            switch (topic) {
                case ROSTER_FULL:
                    listener.onRosterFull();
                    break;
                case ROSTER_UPDATE:
                    listener.onRosterUpdate();
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(RosterEvent topic, Object... data) {
        // Same dispatch over the internal subscriber list, which the handlers reach through
        // rosterFullEvent, updateRoster and noDiffEvent.
        for (RosterUpdateListener listener : mSubscriberInternalList) {
            switch (topic) {
                case ROSTER_FULL:
                    listener.onRosterFull();
                    break;

                case ROSTER_UPDATE:
                    listener.onRosterUpdate();
                    break;
            }
        }
    }

    /**
     * Invoke the update method of RosterProvider.
     */
    private boolean updateRoster() {
        // The failure is logged here, and the result is returned so callers can stop processing
        // and add their own log with the JSON.
        boolean updated = RosterProvider.INSTANCE.update();

        if (updated) {
            // Notify the internal listeners
            notifyInternalObservers(RosterEvent.ROSTER_UPDATE);
        } else {
            LogNonFatalsHelper.log(RosterManager.class, "updateRoster", new IllegalStateException("Couldn't update roster."));
        }

        return updated;
    }

    /**
     * Invoke the noDiff method of RosterProvider.
     */
    private void noDiffEvent() {
        // obtain() runs before noDiff(), just as the diff handlers obtain the roster before using
        // the provider.
        RosterProvider.INSTANCE.obtain();

        // A confirmed no-diff is reported internally as ROSTER_FULL, the same event a successful
        // full load sends.
        if (RosterProvider.INSTANCE.noDiff()) {
            // Notify the internal listeners
            notifyInternalObservers(RosterEvent.ROSTER_FULL);
        } else {
            LogNonFatalsHelper.log(RosterManager.class, "noDiffEvent", new IllegalStateException("Couldn't update roster [0]."));
        }
    }

    /**
     * Notify the roster provider that groups have changed.
     *
     * @param groups the list of affected groups
     */
    private void notifyGroupsAffected(Collection<RosterGroup> groups) {
        // Group and user notifications share one provider method; the caller decides which set to
        // pass.
        RosterProvider.INSTANCE.onDataUpdate(groups);
    }

    /**
     * Notify the roster provider that users have changed.
     *
     * @param users the list of affected users
     */
    private void notifyUsersAffected(Collection<RosterUser> users) {
        RosterProvider.INSTANCE.onDataUpdate(users);
    }

    private void notifyMyPresenceDiff(String presenceCode, String presenceMessage, String presenceSubStatus) {
        // Reached after the presence handlers have saved the code and sub-status; the provider
        // receives all three values, including the message.
        RosterProvider.INSTANCE.onMyPresenceDiff(presenceCode, presenceMessage, presenceSubStatus);
    }

    @Override
    public void orderGroups(List<String> groups) {
        // An empty order list sends nothing.
        if (groups.isEmpty()) {
            return;
        }

        grid.getRosterChannelInternal().push("group_order", RosterMapper.mapGroupOrder(groups),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {
                        grid.getErrorManager().prepareGridError(error);
                    }
                });
    }

    /**
     * Reset the fetch counter
     */
    private static void resetFetchCounter() {
        FETCH_COUNTER = 0;
    }

    /**
     * Check if we can fetch roster data, basically checking if we've retried more than the set threshold so we can
     * break the loop
     *
     * @return True if we can fetch more, else False
     */
    private static boolean canFetchMore() {
        // True while fewer than MAX_FETCH_COUNT re-fetches have been counted; for example, true at
        // 9 and false at 10.
        return MAX_FETCH_COUNT > FETCH_COUNTER;
    }

    /**
     * Check if we should do another try on fetching roster, if true also increment the counter
     *
     * @return True if we can do another try
     */
    private static boolean shouldFetch() {
        // Resetting on refusal means a later failure starts a fresh budget, so re-fetches come in
        // runs of at most ten per failure streak.
        if (!canFetchMore()) {
            // Reached max retry
            Log.e(tag, "shouldFetch: Reached max fetched, stopping the fetch loop");

            //Reset fetch counter
            resetFetchCounter();
            return false;
        }

        // The count goes up here, when a fetch is allowed, not when a fetch succeeds, so each
        // allowed call uses up one of the ten.
        FETCH_COUNTER++;

        return true;
    }

    /**
     * Ask the server to send the whole roster again
     */
    private void fetchAll() {
        Log.d(tag, "fetchAll() called");
        // The body is an empty JSON object, made with a new ObjectMapper on each call.
        grid.getRosterChannelInternal().push("fetch_all", new ObjectMapper().createObjectNode(), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(tag, "fetchAll onSuccess() called");
            }

            @Override
            public void onError(GridError error) {
                // Failures of fetch_all are only logged here, unlike the other commands, whose
                // failures go to the error manager.
                Log.d(tag, "fetchAll onError() called: " + error.getErrorMessage());
            }
        });
    }
}
