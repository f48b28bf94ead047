/*
 * Sends phonebook change requests (group and contact create, update and delete, member and
 * favourite changes, group order) over the grid's phonebook channel, and applies phonebook events
 * pushed by the server to the local store in PhonebookProvider.INSTANCE. getListenerMap pairs four
 * event names with message callbacks. Each callback hands its envelope to a single-thread
 * executor, so full snapshots and diffs are applied one at a time in the order they arrive. A full
 * snapshot replaces local data; group, contact and member diffs are parsed, applied to the
 * obtained phonebook, persisted, and then reported to observers. A failed snapshot store sends
 * fetch_all again, up to a limit kept in a static counter.
 */
package com.galvevik.vera.grid;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.channel.PhonebookEvent;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.PhonebookContactDiffDeserializer;
import com.galvevik.vera.grid.mapper.PhonebookMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phonebook.DiffPhonebookContactOperation;
import com.galvevik.vera.grid.phonebook.DiffPhonebookGroupOperation;
import com.galvevik.vera.grid.phonebook.DiffPhonebookMemberOperation;
import com.galvevik.vera.grid.phonebook.IPhonebookManager;
import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;
import com.galvevik.vera.grid.phonebook.PhonebookGroupDiffOperationAddValue;
import com.galvevik.vera.grid.phonebook.PhonebookProvider;
import com.galvevik.vera.grid.phonebook.PhonebookUpdateListener;
import com.galvevik.vera.grid.phonebook.clients.Phonebook;
import com.galvevik.vera.grid.phonebook.clients.PhonebookDataClient;
import com.galvevik.vera.grid.phonebook.clients.PhonebookDefault;
import com.galvevik.vera.grid.roster.diff.DiffResult;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;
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

public class PhonebookManager extends GridConnectedManager<PhonebookUpdateListener,
        PhonebookEvent> implements IPhonebookManager, ChannelStackListener {

    /**
     * Event names used as keys in getListenerMap. The three diff names are public, while the
     * full-snapshot name below is private to this class.
     */
    public static final String ON_CONTACT_DIFF = "contact_diff";

    public static final String ON_GROUP_DIFF = "group_diff";

    public static final String ON_MEMBER_DIFF = "member_diff";

    private static final String ON_PHONEBOOK_FULL = "phonebook_full";

    /**
     * Upper bound on fetch_all retries sent from eventFull failures. With 10, shouldFetch allows
     * ten requests in a row. The eleventh check refuses and resets the counter.
     */
    private static final int MAX_FETCH_COUNT = 10;

    private static final String TAG = "PhonebookManager";

    /**
     * Plain Gson with no custom adapters, used only by eventMemberDiff. The group and contact
     * handlers each build their own Gson with a type adapter.
     */
    private final Gson gson = new Gson();

    /**
     * Every event handler and every client register or unregister task is submitted here. The
     * single thread runs them one after another in submission order, so this manager never touches
     * the provider from two of its own tasks at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Static, so it is shared by all PhonebookManager instances. It counts fetch_all requests sent
     * since the last successful full insert or the last cap reset.
     */
    private static int FETCH_COUNTER = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(final GridError error) {
        // Channel errors are only logged. No retry or fetch starts from here.
        Log.d(TAG, "onError() called with: error = [" + error + "]");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onJoin(final Envelope envelope) {
        // Joining the channel only logs. Nothing is requested from here, so data arrives through
        // the callbacks in getListenerMap.
        Log.d(TAG, "onJoin() called");
    }

    /**
     * Each of the four callbacks follows the same pattern: log, then queue the matching event
     * method on the executor. Parsing and database work therefore leave the delivering thread and
     * run in order with the other events.
     */
    private final IMessageCallback mPhonebookFullListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mPhonebookFullListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> eventFull(envelope));
        }
    };

    private final IMessageCallback mGroupDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mGroupDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> eventGroupDiff(envelope));
        }
    };

    private final IMessageCallback mContactDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mContactDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> eventContactDiff(envelope));
        }
    };

    private final IMessageCallback mMemberDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mMemberDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> eventMemberDiff(envelope));
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPrivateGroup(final String name) {
        // TextUtils.isEmpty is true for both null and "", so either value returns without sending
        // a request.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // The push result is not passed back to the caller. A failed request is only logged
        // here. The same holds for every push method below, including fetchAll.
        grid.getPhonebookChannelInternal().push("group_create_private",
                PhonebookMapper.mapGroupCreatePrivateToJsonNode(name),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(TAG, "group_create_private onError: " + error.getErrorMessage());
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPrivateContact(final String groupId, final PhonebookContact contact) {
        // Both a group id and a contact are required. If either is missing, nothing is sent.
        if (TextUtils.isEmpty(groupId) || contact == null) {
            return;
        }

        grid.getPhonebookChannelInternal()
                .push("contact_create", PhonebookMapper.mapContactCreatePrivateToJsonNode(
                        groupId, contact), new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(TAG, "contact_create onError: " + error.getErrorMessage());
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePrivateContact(final PhonebookContact contact) {
        // A contact with no ID value is dropped without any request, because the update payload is
        // built from the contact alone.
        if (contact == null || contact.getValue(PhonebookContact.ID) == null) {
            return;
        }

        grid.getPhonebookChannelInternal()
                .push("contact_update", PhonebookMapper.mapContactUpdatePrivateToJsonNode(
                        contact), new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(TAG, "contact_update onError: " + error.getErrorMessage());
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePrivateGroup(final String groupId, final String name) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(name)) {
            return;
        }

        grid.getPhonebookChannelInternal().push("group_update_private",
                PhonebookMapper.mapGroupUpdatePrivateToJsonNode(groupId, name),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(TAG, "group_update_private onError: " + error.getErrorMessage());
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deletePrivateGroup(final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        grid.getPhonebookChannelInternal().push("group_delete_private",
                PhonebookMapper.mapGroupDeletePrivateToJsonNode(groupId), new PushCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(final GridError error) {
                                Log.e(TAG, "group_delete_private onError: " + error.getErrorMessage());
                            }
                        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMember(final String groupId, final String... userIds) {
        // Wraps the varargs in a list and delegates. A call with no ids reaches the empty check
        // and sends nothing.
        addMember(groupId, Arrays.asList(userIds));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMember(final String groupId, final List<String> userIds) {
        // Only emptiness of the list is checked here. groupId goes to the mapper as given, unlike
        // the group methods above, which reject an empty id.
        if (userIds.isEmpty()) {
            return;
        }

        grid.getPhonebookChannelInternal().push("member_add",
                PhonebookMapper.mapMemberAddOrRemoveToJsonNode(groupId, userIds),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(TAG, "member_add onError: " + error.getErrorMessage());
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeMember(final String groupId, final String... userIds) {
        // Same delegation as addMember: varargs become a fixed-size list view.
        removeMember(groupId, Arrays.asList(userIds));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeMember(final String groupId, final List<String> userIds) {
        // An empty list returns before any push, so no member_remove event is sent.
        if (userIds.isEmpty()) {
            return;
        }

        grid.getPhonebookChannelInternal().push("member_remove",
                PhonebookMapper.mapMemberAddOrRemoveToJsonNode(groupId, userIds),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(TAG, "member_remove onError: " + error.getErrorMessage());
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void orderGroups(final List<String> groupIds) {
        // An empty order list is ignored. Otherwise the list is mapped in its given order.
        if (groupIds.isEmpty()) {
            return;
        }

        grid.getPhonebookChannelInternal().push("group_order", PhonebookMapper.mapGroupOrder(
                groupIds), new PushCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final GridError error) {
                Log.e(TAG, "group_order onError: " + error.getErrorMessage());
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFavoriteMember(final String... userIds) {
        // Varargs form of addFavoriteMember. It delegates to the list form below.
        addFavoriteMember(Arrays.asList(userIds));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFavoriteMember(List<String> userIds) {
        if (userIds.isEmpty()) {
            return;
        }

        // Favourite changes take no group id. The payload is built from the user ids alone.
        grid.getPhonebookChannelInternal().push("member_add_to_favorite_group",
                PhonebookMapper.mapFavoriteAddOrRemoveToJsonNode(userIds), new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(TAG, "member_add_to_favorite_group onError: " + error.getErrorMessage());
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFavoriteMember(final String... userIds) {
        removeFavoriteMember(Arrays.asList(userIds));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFavoriteMember(final List<String> userIds) {
        if (userIds.isEmpty()) {
            return;
        }

        // Mirror of addFavoriteMember with the remove event name. An empty list again sends
        // nothing.
        grid.getPhonebookChannelInternal().push("member_remove_from_favorite_group",
                PhonebookMapper.mapFavoriteAddOrRemoveToJsonNode(userIds), new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.e(TAG, "member_remove_from_favorite_group onError: " + error.getErrorMessage());
                    }
                });
    }

    @Override
    public boolean isFavouriteMember(PhonebookContact user) {
        // Reads the cached provider data and casts it to PhonebookDefault. If there is no data
        // yet, the loop is skipped and the result is false.
        PhonebookDefault phonebook = (PhonebookDefault) PhonebookProvider.INSTANCE.getData();
        if (phonebook != null) {
            for (PhonebookGroup group : phonebook.getGroups()) {
                // A match needs a group whose TYPE is "favorite" and whose ID appears in the
                // user's own group list. Example: group TYPE "favorite" with ID "g1", and user
                // groups ["g1","g7"], gives true. The same user with only ["g7"] gives false.
                if (group.getValue(PhonebookGroup.TYPE) != null &&
                        "favorite".equals(group.getValue(PhonebookGroup.TYPE)) &&
                        user.getGroups().contains(group.getValue(PhonebookGroup.ID))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerClient(final PhonebookDataClient client) {
        // obtain() runs before register() in the same executor task, so registration is ordered
        // with event handling and comes after the phonebook is obtained.
        executor.execute(() -> {
            PhonebookProvider.INSTANCE.obtain();
            PhonebookProvider.INSTANCE.register(client);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterClient(final PhonebookDataClient client) {
        // Unregistering is also queued, so it cannot overtake a register or an event already
        // waiting on the executor.
        executor.execute(() -> PhonebookProvider.INSTANCE.unregister(client));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyObservers(PhonebookEvent event, Object... data) {
        // Only the PHONEBOOK event does anything, compared by its getEvent() value. The data
        // arguments are ignored, and each subscriber gets onPhonebookListener() with no payload.
        for (PhonebookUpdateListener listener : mSubscriberList) {
            if (event.getEvent() == PhonebookEvent.PHONEBOOK.getEvent()) {
                listener.onPhonebookListener();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyInternalObservers(PhonebookEvent event, Object... data) {
        // Same filter as notifyObservers, but over the internal subscriber list. Every
        // notification sent by this class's event handlers goes through this variant.
        for (PhonebookUpdateListener listener : mSubscriberInternalList) {
            if (event.getEvent() == PhonebookEvent.PHONEBOOK.getEvent()) {
                listener.onPhonebookListener();
            }
        }
    }

    /**
     * Builds a new map on each call, but the values are always the same four callback instances
     * held in the fields above.
     */
    Map<String, IMessageCallback> getListenerMap() {
        final Map<String, IMessageCallback> listenerMap = new HashMap<>();

        listenerMap.put(ON_PHONEBOOK_FULL, mPhonebookFullListener);
        listenerMap.put(ON_GROUP_DIFF, mGroupDiffListener);
        listenerMap.put(ON_CONTACT_DIFF, mContactDiffListener);
        listenerMap.put(ON_MEMBER_DIFF, mMemberDiffListener);

        return listenerMap;
    }

    /**
     * Called after a successful full insert, and when the cap is hit, so the next failure run
     * starts counting from zero.
     */
    private static void resetFetchCounter() {
        FETCH_COUNTER = 0;
    }

    /**
     * True while fewer than MAX_FETCH_COUNT fetches have been counted. Example: at counter 9 this
     * is true, at 10 it is false.
     */
    private static boolean canFetchMore() {
        return MAX_FETCH_COUNT > FETCH_COUNTER;
    }

    /**
     * Checks and counts a fetch in one step. Trace from 0: ten calls return true and leave the
     * counter at 10. The eleventh call returns false and resets the counter to 0, so a twelfth
     * failure would start a new run of ten.
     */
    private static boolean shouldFetch() {
        if (!canFetchMore()) {
            Log.e(TAG, "shouldFetch: Reached max fetched, stopping the fetch loop");
            resetFetchCounter();

            return false;
        }

        FETCH_COUNTER++;

        return true;
    }

    private void fetchAll() {
        Log.d(TAG, "fetchAll() called");
        // Sends an empty JSON object as the payload. Both callbacks only log at debug level and
        // read no data.
        grid.getPhonebookChannelInternal().push("fetch_all", new ObjectMapper().createObjectNode(),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "fetchAll onSuccess() called");
                    }

                    @Override
                    public void onError(final GridError error) {
                        Log.d(TAG, "fetchAll onError() called: " + error.getErrorMessage());
                    }
                });
    }

    /**
     * Replaces all local phonebook data with the snapshot in the envelope. Local data is deleted
     * first. The payload is parsed only if the delete succeeds.
     */
    protected void eventFull(final Envelope envelope) {
        Log.d(TAG, "eventFull: ");
        // delete(null) is the step that clears local data. If it fails, nothing is parsed or
        // inserted, and the else branch below may ask for a new snapshot.
        if (PhonebookProvider.INSTANCE.delete(null)) {
            PhonebookDefault phonebook = com.galvevik.vera.grid.phonebook.PhonebookMapper.MAP.fromJson(envelope.getPayload());
            if (PhonebookProvider.INSTANCE.insert(phonebook, false)) {
                // A stored snapshot restores the full retry budget before observers are told.
                // Observers get the provider's current data.
                resetFetchCounter();
                notifyInternalObservers(PhonebookEvent.PHONEBOOK, PhonebookProvider.INSTANCE.get());
            } else {
                LogNonFatalsHelper.log(PhonebookManager.class, "eventFull", new IllegalStateException(
                        "Unable to insert Phonebook data in database with this envelope: " + envelope
                                .getPayload()
                                .toString()));
                // Insert failed after the old data was already deleted, so a fresh snapshot is
                // requested while the retry cap allows it.
                if (shouldFetch()) {
                    fetchAll();
                }
            }
        } else {
            LogNonFatalsHelper
                    .log(PhonebookManager.class, "eventFull", new IllegalStateException(
                            "Unable to delete local Phonebook data from database "));
            // The delete itself failed. The same bounded retry is used.
            if (shouldFetch()) {
                fetchAll();
            }
        }
    }

    /**
     * Applies a server group diff. The phonebook is obtained first, because
     * performPhonebookGroupOperation works against it to produce the affected groups.
     */
    protected void eventGroupDiff(final Envelope envelope) {
        Log.d(TAG, "eventGroupDiff: ");
        Phonebook phonebook = PhonebookProvider.INSTANCE.obtain();
        String groupDiff = envelope.getPayload().toString();
        // A new Gson is built for each event. The adapter makes DiffAddOperationValue fields
        // deserialize as PhonebookGroupDiffOperationAddValue.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DiffAddOperationValue.class,
                new DiffAddDeserializer<>(PhonebookGroupDiffOperationAddValue.class));
        DiffPhonebookGroupOperation groupDiffOperation = gsonBuilder.create()
                .fromJson(groupDiff, DiffPhonebookGroupOperation.class);
        //Checking for no diff
        if (groupDiffOperation.getNoDiff() != null) {
            Log.d(TAG, "eventGroupDiff: no diff received");
            // A no-diff payload skips all diff work. eventNoDiff updates the provider state and
            // notifies observers.
            eventNoDiff();
            return;
        }
        Log.d(TAG, "eventGroupDiff: valid version increment");
        DiffResult<PhonebookGroup> phonebookGroupDiffResult = com.galvevik.vera.grid.phonebook.PhonebookMapper.MAP
                .performPhonebookGroupOperation(groupDiffOperation, phonebook);
        if (phonebookGroupDiffResult.isSuccess()) {
            // Handles one entry per diff type. A failing database step returns at once, so the
            // remaining types in the map are not written and the success log is skipped.
            for (Map.Entry<DiffResult.DIFF_TYPE, Collection<PhonebookGroup>> entry : phonebookGroupDiffResult
                    .getAffected()
                    .entrySet()) {
                // temp holds only this entry's groups and is passed to the provider's bulk insert
                // or delete.
                PhonebookDefault temp = new PhonebookDefault();
                // The copy drops duplicate groups and keeps their order. Only the UPDATED branch
                // reads it.
                Collection<PhonebookGroup> updatedGroups = new LinkedHashSet<>(entry.getValue());
                switch (entry.getKey()) {
                    case ADDED:
                        //Returning all added groups to the listener
                        temp.addGroups(entry.getValue());
                        // ADDED groups are written through insertGroups. This branch sends no
                        // onDataUpdate call and no observer notification.
                        if (!PhonebookProvider.INSTANCE.insertGroups(temp)) {
                            Log.e(TAG, "eventGroupDiff: db operation failed");
                            LogNonFatalsHelper.log(PhonebookManager.class, "eventGroupDiff",
                                    new IllegalStateException(
                                            "Unsuccessful update of the group diff (db) JSON:" +
                                                    "\n" + groupDiff));
                            return;
                        }
                        break;
                    case REMOVED:
                        temp.addGroups(entry.getValue());
                        // REMOVED groups are deleted through deleteGroups, likewise without any
                        // notification from this method.
                        if (!PhonebookProvider.INSTANCE.deleteGroups(temp)) {
                            Log.e(TAG, "eventGroupDiff: db operation failed");
                            LogNonFatalsHelper.log(PhonebookManager.class, "eventGroupDiff",
                                    new IllegalStateException(
                                            "Unsuccessful update of the group diff (db) JSON:" +
                                                    "\n" + groupDiff));
                            return;
                        }
                        break;
                    case UPDATED:
                        //Returning to the listener all groups that had their version updated and the ones related to diff operation
                        if (!updatePhonebook()) {
                            Log.e(TAG, "eventGroupDiff: db operation failed");
                            LogNonFatalsHelper.log(PhonebookManager.class, "eventGroupDiff",
                                    new IllegalStateException(
                                            "Unsuccessful update of the group diff (db) JSON:" +
                                                    "\n" + groupDiff));
                            return;
                        }
                        notifyGroupsAffected(updatedGroups);
                        break;
                    default:
                        break;
                }
            }
            Log.d(TAG, "eventGroupDiff: successful insert into database");
        } else {
            // The parser step failed, so no provider write is attempted. The whole payload is
            // logged.
            LogNonFatalsHelper.log(PhonebookManager.class, "eventGroupDiff",
                    new IllegalStateException("Unsuccessful update of the group diff (parser) JSON:" +
                            "\n" + groupDiff));
        }
    }

    /**
     * Applies a server contact diff in the same way as eventGroupDiff. Here the custom
     * deserializer is registered for the whole DiffPhonebookContactOperation type.
     */
    protected void eventContactDiff(final Envelope envelope) {
        Log.d(TAG, "eventContactDiff: ");
        Phonebook phonebook = PhonebookProvider.INSTANCE.obtain();
        String contactDiff = envelope.getPayload().toString();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DiffPhonebookContactOperation.class,
                new PhonebookContactDiffDeserializer());
        DiffPhonebookContactOperation diffContactOperation = gsonBuilder.create()
                .fromJson(contactDiff, DiffPhonebookContactOperation.class);
        //Checking for no diff
        if (diffContactOperation.getNoDiff() != null) {
            Log.d(TAG, "eventContactDiff: no diff received");
            // Same early exit as the group path: a no-diff payload goes only to eventNoDiff.
            eventNoDiff();
            return;
        }
        DiffResult<PhonebookContact> phonebookContactDiffResult = com.galvevik.vera.grid.phonebook.PhonebookMapper.MAP
                .performPhonebookContactOperation(diffContactOperation, phonebook);
        if (phonebookContactDiffResult.isSuccess()) {
            for (Map.Entry<DiffResult.DIFF_TYPE, Collection<PhonebookContact>> entry : phonebookContactDiffResult
                    .getAffected()
                    .entrySet()) {
                // A new temp container is made for each diff type, so the bulk calls see only that
                // type's contacts.
                PhonebookDefault temp = new PhonebookDefault();
                Collection<PhonebookContact> updatedContacts = new LinkedHashSet<>(entry.getValue());
                switch (entry.getKey()) {
                    case ADDED:
                        //Returning all added contacts to the listener
                        for (PhonebookContact phonebookContact : entry.getValue()) {
                            if (!TextUtils.isEmpty(phonebookContact.getUuid())) {
                                temp.addContact(phonebookContact);
                            }
                        }
                        if (!PhonebookProvider.INSTANCE.insertContacts(temp)) {
                            Log.e(TAG, "eventContactDiff: db insert operation failed");
                            LogNonFatalsHelper.log(PhonebookManager.class, "eventContactDiff",
                                    new IllegalStateException(
                                            "Unsuccessful update of the contact diff (db) JSON:" +
                                                    "\n" + contactDiff));
                            return;
                        }
                        break;
                    case REMOVED:
                        // Removed contacts are passed on without the uuid filter used for
                        // additions.
                        temp.addContacts(entry.getValue());
                        if (!PhonebookProvider.INSTANCE.deleteContacts(temp)) {
                            Log.e(TAG, "eventContactDiff: db remove operation failed");
                            LogNonFatalsHelper.log(PhonebookManager.class, "eventContactDiff",
                                    new IllegalStateException(
                                            "Unsuccessful update of the contact diff (db) JSON:" +
                                                    "\n" + contactDiff));
                            return;
                        }
                        break;
                    case UPDATED:
                        //Returning to the listener all contacts that had their version updated and the ones related to diff operation
                        if (!updatePhonebook()) {
                            Log.e(TAG, "eventContactDiff: db update operation failed");
                            LogNonFatalsHelper.log(PhonebookManager.class, "eventContactDiff",
                                    new IllegalStateException(
                                            "Unsuccessful update of the contact diff (db) JSON:" +
                                                    "\n" + contactDiff));
                            return;
                        }
                        notifyContactsAffected(updatedContacts);
                        break;
                    default:
                        break;
                }
            }
            Log.d(TAG, "eventContactDiff: successful insert into database");
        } else {
            // Parse or apply failure: nothing is written to the provider, and the raw diff is
            // logged.
            LogNonFatalsHelper.log(PhonebookManager.class, "eventContactDiff",
                    new IllegalStateException(
                            "Unsuccessful update of the contact diff (parser) JSON:" +
                                    "\n" + contactDiff));
        }
    }

    /**
     * Applies a server member diff with the plain Gson field. Every diff type is handled the same
     * way: a provider update for each entry, then a single onDataUpdate call with all affected
     * contacts.
     */
    protected void eventMemberDiff(final Envelope envelope) {
        Log.d(TAG, "eventMemberDiff: ");
        Phonebook phonebook = PhonebookProvider.INSTANCE.obtain();
        String memberDiff = envelope.getPayload().toString();
        DiffPhonebookMemberOperation diffMemberOperation = gson
                .fromJson(memberDiff, DiffPhonebookMemberOperation.class);
        //Checking for no diff
        if (diffMemberOperation.getNoDiff() != null) {
            Log.d(TAG, "eventMemberDiff: no diff received");
            eventNoDiff();
            return;
        }
        DiffResult<PhonebookContact> phonebookMemberDiffResult = com.galvevik.vera.grid.phonebook.PhonebookMapper.MAP
                .performPhonebookMemberOperation(diffMemberOperation, phonebook);
        if (phonebookMemberDiffResult.isSuccess()) {
            // Collects contacts across all entries. The LinkedHashSet drops a contact that appears
            // under two diff types and keeps first-seen order.
            Set<PhonebookContact> updatedMembers = new LinkedHashSet<>();
            for (Map.Entry<DiffResult.DIFF_TYPE, Collection<PhonebookContact>> entry : phonebookMemberDiffResult
                    .getAffected()
                    .entrySet()) {
                // Added before the switch, so the contacts of the entry whose update fails are
                // still included in the report made on failure.
                updatedMembers.addAll(entry.getValue());
                switch (entry.getKey()) {
                    case ADDED:
                    case REMOVED:
                    case UPDATED:
                        // Runs once per entry present. Example: a result with ADDED and REMOVED
                        // entries calls updatePhonebook twice, and observers are notified twice.
                        if (!updatePhonebook()) {
                            Log.e(TAG, "eventMemberDiff: db operation failed");
                            LogNonFatalsHelper.log(PhonebookManager.class, "eventMemberDiff",
                                    new IllegalStateException(
                                            "Unsuccessful update of the member diff (db) JSON:" +
                                                    "\n" + memberDiff));
                            // Stop at the first failure but still report the members collected so far
                            notifyContactsAffected(updatedMembers);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            Log.d(TAG, "eventMemberDiff: successful insert into database");
            // On full success the merged set is reported once, after all entries.
            notifyContactsAffected(updatedMembers);
        } else {
            // The member operation did not succeed, so no update or notification happens.
            LogNonFatalsHelper.log(PhonebookManager.class, "eventMemberDiff",
                    new IllegalStateException(
                            "Couldn't update phonebook members JSON:" +
                                    "\n" + memberDiff));
        }
    }

    /**
     * Shared by all three diff handlers for a no-diff payload. obtain() runs before the provider
     * is marked unchanged.
     */
    protected void eventNoDiff() {
        Log.d(TAG, "noDiff: ");
        PhonebookProvider.INSTANCE.obtain();
        phonebookNoDiff();
    }

    /**
     * Updates phonebook local state for "nothing changed"
     */
    private void phonebookNoDiff() {
        // On success, internal observers receive the provider's current data even though nothing
        // changed. On failure, only a non-fatal is logged.
        if (PhonebookProvider.INSTANCE.noDiff()) {
            notifyInternalObservers(PhonebookEvent.PHONEBOOK, PhonebookProvider.INSTANCE.get());
        } else {
            LogNonFatalsHelper.log(PhonebookManager.class, "phonebookNoDiff", new IllegalStateException(
                    "Couldn't update phonebook [0]."));
        }
    }

    /**
     * Returns the provider's result so the diff handlers can stop at the first failure. It
     * notifies internal observers itself, so callers only add their onDataUpdate call after it.
     */
    private boolean updatePhonebook() {
        boolean success = PhonebookProvider.INSTANCE.update();
        if (success) {
            notifyInternalObservers(PhonebookEvent.PHONEBOOK, PhonebookProvider.INSTANCE.get());
        } else {
            LogNonFatalsHelper.log(PhonebookManager.class, "updatePhonebook", new IllegalStateException(
                    "Couldn't update phonebook [0]."));
        }
        return success;
    }

    /**
     * Passes the groups to the provider's onDataUpdate, which is a separate path from the observer
     * notification above.
     */
    private void notifyGroupsAffected(final Collection<PhonebookGroup> groups) {
        PhonebookProvider.INSTANCE.onDataUpdate(groups);
    }

    /**
     * Contact version of notifyGroupsAffected. It is used by both the contact and member diff
     * handlers.
     */
    private void notifyContactsAffected(final Collection<PhonebookContact> contacts) {
        PhonebookProvider.INSTANCE.onDataUpdate(contacts);
    }
}
