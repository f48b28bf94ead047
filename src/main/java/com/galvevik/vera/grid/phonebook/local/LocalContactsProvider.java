/*
 * Loads the device address book through the Android contacts provider and keeps a persisted set of
 * favorite contact ids. Initialization asks for the read-contacts permission and completes either
 * at once, when it is already granted, or when the activity broadcasts the permission result to
 * the registered receiver; lifecycle callbacks are then notified and the first successful instance
 * is published in INSTANCE. obtain runs one load at a time on the executor and hands the sorted
 * list to every callback registered meanwhile. Each load also reloads favorites from the data
 * store and prunes ids that were not loaded; favorite changes need a finished load first and are
 * saved on the executor.
 */
package com.galvevik.vera.grid.phonebook.local;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.galvevik.vera.grid.activity.AppCompatGridActivity;
import com.galvevik.vera.grid.callhistory.CallLogHelper;
import com.galvevik.vera.grid.common.callback.Callbacks;
import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.lifecycle.LifecycleCallback;
import com.galvevik.vera.grid.lifecycle.LifecycleCheck;
import com.galvevik.vera.grid.lifecycle.initialization.Initialization;
import com.galvevik.vera.grid.lifecycle.termination.Termination;
import com.galvevik.vera.grid.obtain.Obtain;
import com.galvevik.vera.grid.obtain.ObtainCallback;
import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LocalContactsProvider implements
        Obtain<LocalContact>,
        Initialization<Void>,
        Termination<Void>
{

    public static final int CONTACTS_PERMISSION_REQUEST = 101;
    public static final String PREFERENCES_KEY_LOCAL_CONTACTS_FAVORITES = "local_contacts_favorites";
    /**
     * Filled with the first provider whose initialization succeeds; later successes leave it
     * unchanged.
     */
    public static AtomicReference<LocalContactsProvider> INSTANCE = new AtomicReference<>();

    private final String tag = "LocalContactsProvider";
    private final String permissionReqAction = AppCompatGridActivity.BROADCAST_REQUEST_RESULT_ACTION;
    private final AppCompatGridActivity context;
    /**
     * Replaced by a new list at the start of every getContactList call and filled in place, so it
     * is partial until that load finishes.
     */
    private List<LocalContact> contacts;
    /**
     * Null until the first load finishes, which checkFavorites turns into an exception.
     * LinkedBlockingQueue is thread-safe, and add, remove and contains run on executor threads
     * while isFavorite may read from the caller's thread.
     */
    private LinkedBlockingQueue<Long> favorites;

    private final Gson gson = new Gson();
    private final LifecycleCheck check = new LifecycleCheck();
    private final Callbacks<LifecycleCallback<Void>> callbacks = new Callbacks<>();
    /**
     * Single completion point for initialization and shutdown, called from requestPermission, the
     * permission receiver and shutdown.
     */
    private final LifecycleCallback<Void> lifecycleCallback = new LifecycleCallback<Void>() {
        @Override
        public void onInitialized(final boolean success, final Void... args) {

            // The initializing flag is cleared before callbacks run, so a callback may call
            // obtain, which throws while initialization is in progress.
            check.setInitializing(false);
            check.setInitialized(success);
            callbacks.doOnAll(callback -> {
                if (success) {
                    Log.d(tag, "Local contacts provider initialization success");
                }
                else {
                    Log.e(tag, "Local contacts provider initialization failure");
                }

                callback.onInitialized(success, args);
            });

            if (success && INSTANCE.get() == null) {
                INSTANCE.set(LocalContactsProvider.this);
            }
        }

        @Override
        public void onShutdown(final boolean success, final Void... args) {

            callbacks.doOnAll(callback -> {
                if (success) {
                    Log.d(tag, "Local contacts provider shut down");
                }
                else {
                    Log.e(tag, "Local contacts provider shut down failure");
                }

                callback.onShutdown(success, args);
                check.setShuttingDown(false);
            });
        }
    };

    /**
     * True from the moment a load is scheduled until after its callbacks have returned; obtain
     * calls in that window join the running load instead of starting a query.
     */
    private final AtomicBoolean obtainingContacts = new AtomicBoolean();
    private final ObtainCallback<LocalContact> obtainContactsCallback = new ObtainCallback<LocalContact>() {
        @Override
        public void onData(List<LocalContact> data) {

            // Sends one load result to every obtain callback registered so far, including those
            // that joined while the load was running.
            contactsObtainCallbacks.doOnAll(callback -> callback.onData(data));
        }
    };
    /**
     * Completes initialization when the activity reports the contacts permission result;
     * broadcasts for other request codes are ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String resultKey = AppCompatGridActivity.BROADCAST_REQUEST_RESULT_CODE;
            String resultSuccessKey = AppCompatGridActivity.BROADCAST_REQUEST_RESULT_SUCCESS;

            if (intent == null || !permissionReqAction.equals(intent.getAction())) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            // getInt returns 0 for a missing key, which never equals 101, so a broadcast without a
            // request code is ignored.
            if (CONTACTS_PERMISSION_REQUEST == extras.getInt(resultKey)) {
                // A missing success flag reads as false and ends initialization as a failure.
                boolean success = extras.getBoolean(resultSuccessKey);
                Log.i(tag, "Contact permission request result received: " + success);
                lifecycleCallback.onInitialized(success);
                CallLogHelper.getInstance().resetFullInitialization();
            }
        }
    };

    private final AtomicBoolean receiverRegistered = new AtomicBoolean();
    private final Executor executor = TaskExecutor.getNewInstance(5);
    /**
     * Supplied from outside through setPhonebookContacts; this class only stores and returns it.
     */
    private final List<PhonebookContact> phonebookLocalContacts = new LinkedList<>();
    private final Callbacks<ObtainCallback<LocalContact>> contactsObtainCallbacks = new Callbacks<>();

    public LocalContactsProvider(final AppCompatGridActivity context) {

        this.context = context;
    }

    @Override
    public void initialize(LifecycleCallback<Void> callback) throws IllegalStateException {

        check.failOnInitialized();
        // The callback is registered before the in-progress check, so a caller arriving during a
        // pending permission request is notified by that request's result.
        callbacks.register(callback);

        if (check.isInitializing()) {
            return;
        }

        check.setInitializing(true);
        // The receiver is registered before the request is made, so the result broadcast cannot
        // arrive while nothing listens.
        registerReceiver();
        // When the permission is already granted, initialization completes synchronously inside
        // this call.
        requestPermission();
    }

    @Override
    public void shutdown(LifecycleCallback<Void> callback) {

        callbacks.register(callback);

        if (check.isShuttingDown()) {
            return;
        }

        check.setShuttingDown(true);
        terminate();

        // Shutdown has no asynchronous step, so success is reported right after the receiver is
        // unregistered.
        lifecycleCallback.onShutdown(true);
    }

    @Override
    public void obtain(final ObtainCallback<LocalContact> callback) throws IllegalStateException, IllegalArgumentException {

        // Only the two transition flags are checked, so obtain is accepted even before initialize
        // has been called.
        if (check.isInitializing() || check.isShuttingDown()) {
            String message = check.isInitializing()
                    ? "Local contacts provider is not ready yet"
                    : "Local contacts provider is shutting down";
            throw new IllegalStateException(message);
        }

        if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }

        // Registering before the in-progress check lets a later caller share the running load's
        // result.
        contactsObtainCallbacks.register(callback);

        if (obtainingContacts.get()) {
            Log.v(tag, "Contacts are being obtained");
            return;
        }

        obtainingContacts.set(true);
        Runnable runnable = () -> {

            final List<LocalContact> data = getContactList();
            obtainContactsCallback.onData(data);
            // The flag drops only after every callback has returned, so getLoadedContacts called
            // from inside onData still throws.
            obtainingContacts.set(false);
        };
        executor.execute(runnable);
    }

    public void setPhonebookContacts(final List<PhonebookContact> phonebookContacts) {

        // Clearing comes first, so a null argument leaves the list empty and then throws from
        // addAll.
        phonebookLocalContacts.clear();
        phonebookLocalContacts.addAll(phonebookContacts);
    }

    public List<PhonebookContact> getAsPhonebookContacts() {

        // Returns the live internal list, not a copy, so a later setPhonebookContacts changes what
        // the caller already holds.
        return phonebookLocalContacts;
    }

    public void addToFavorites(long localContactId,
                               LocalContactFavoritesCallback callback) throws IllegalStateException {

        // Checked on the caller's thread, so a missing favorites set throws to the caller instead
        // of inside the executor task.
        checkFavorites();
        Runnable runnable = () -> {
            // When the id is already a favorite the task ends without saving and without calling
            // the callback.
            if (favorites.contains(localContactId)) {
                return;
            }

            favorites.add(localContactId);

            // Saving comes before the callback, so the stored JSON already includes the change
            // when the callback runs.
            saveFavorites();
            // The state is read again rather than passing true, so the callback reports what the
            // queue holds at that moment.
            callback.onFavorites(localContactId, isFavorite(localContactId));
        };

        executor.execute(runnable);
    }

    public void removeFromFavorites(long localContactId,
                                    LocalContactFavoritesCallback callback) throws IllegalStateException {

        checkFavorites();
        Runnable runnable = () -> {
            // An id that is not a favorite ends the task with no save and no callback.
            if (!favorites.contains(localContactId)) {
                return;
            }

            favorites.remove(localContactId);

            saveFavorites();
            callback.onFavorites(localContactId, isFavorite(localContactId));
        };

        executor.execute(runnable);
    }

    public void toggleFavorite(long localContactId,
                               LocalContactFavoritesCallback callback) throws IllegalStateException {

        // The choice is made on the caller's thread from the current state; for a favorite id 42
        // this schedules a removal and the callback later reports false.
        if (isFavorite(localContactId)) {
            removeFromFavorites(localContactId, callback);
        }
        else {
            addToFavorites(localContactId, callback);
        }
    }

    public List<Long> getFavorites() throws IllegalStateException {

        checkFavorites();
        // Returns a copy in insertion order, so callers can iterate while favorites change on the
        // executor.
        return new LinkedList<>(favorites);
    }

    public boolean isFavorite(long localContactId) throws IllegalStateException {

        checkFavorites();
        // Throws, through checkFavorites, when favorites have not been loaded.
        return favorites != null && favorites.contains(localContactId);
    }

    @Override
    public boolean isInitialized() {

        return check.isInitialized();
    }

    public boolean isLoadingContacts() {
        return obtainingContacts.get();
    }

    /**
     * Returns a copy of the last loaded list, or null before the first load. Throws while a load
     * is running.
     */
    public List<LocalContact> getLoadedContacts() throws IllegalStateException {

        if (obtainingContacts.get()) {
            throw new IllegalStateException("Local contacts are loading");
        }

        return contacts != null ? new LinkedList<>(contacts) : null;
    }

    /**
     * Asks the hosting activity for READ_CONTACTS; a grant or denial comes back later through the
     * receiver under request code 101.
     */
    private void requestPermission() {

        final String contactsReadPermission = Manifest.permission.READ_CONTACTS;
        final String[] permissions = new String[]{contactsReadPermission};

        if (!hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(
                    context,
                    permissions,
                    CONTACTS_PERMISSION_REQUEST
            );
        }
        else {
            lifecycleCallback.onInitialized(true);
        }
    }

    private void terminate() {

        Log.v(tag, "Terminating: " + this);
        unregisterReceiver();
    }

    /**
     * A null array counts as granted; otherwise a single missing permission is enough to return
     * false.
     */
    private boolean hasPermissions(Context context, String... permissions) {

        if (permissions == null) {
            return true;
        }

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * synchronized together with the flag makes repeated calls register the receiver at most once.
     */
    private synchronized void registerReceiver() {
        if (!receiverRegistered.get()) {
            IntentFilter filter = new IntentFilter(permissionReqAction);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Tiramisu on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away
                // from this receiver.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            receiverRegistered.set(true);
        }
    }

    private synchronized void unregisterReceiver() {
        // The flag prevents a second unregister, which Android rejects with
        // IllegalArgumentException.
        if (receiverRegistered.get()) {
            context.unregisterReceiver(receiver);
            receiverRegistered.set(false);
        }
    }

    /**
     * Blocks on content-provider queries: per contact, up to one phone, one organization, one
     * photo and one email lookup. obtain runs it on the executor and sets the loading flag; a
     * direct call does neither.
     */
    public List<LocalContact> getContactList() {
        contacts = new LinkedList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        try {
            // A null cursor or an empty result still loads favorites, and with no ids to match
            // every stored favorite is pruned and the empty set is saved.
            if (cursor == null) {
                Log.w(tag, "Local contacts query cursor is null");
                initializeFavorites(contacts);
                return contacts;
            }

            Log.v(tag, "Local contacts queried: " + cursor.getCount());

            if (cursor.getCount() <= 0) {
                Log.w(tag, "Local contacts query cursor has no data");
                initializeFavorites(contacts);
                return contacts;
            }

            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                LocalContact contact = new LocalContact(id);
                contact.setName(name);

                int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // The HAS_PHONE_NUMBER flag skips the phone query for contacts without numbers.
                if (hasPhone > 0) {
                    Cursor phoneCur = null;
                    try {
                        phoneCur = resolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
                        while (phoneCur != null && phoneCur.moveToNext()) {
                            String phoneNo = phoneCur.getString(phoneCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));

                            int columnIndex = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                            // A missing or null TYPE column falls back to TYPE_MOBILE, so every
                            // phone gets a label.
                            int type = columnIndex != -1 && !phoneCur.isNull(columnIndex)
                                    ? phoneCur.getInt(columnIndex)
                                    : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                            // Maps the numeric type to a framework string resource, and getString
                            // yields the label in the device language, so a work number gets the
                            // localized word for work.
                            int phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
                            String phoneName = context.getString(phoneLabel);

                            LocalContactPhone localContactPhone = new LocalContactPhone(phoneName, phoneNo);
                            contact.addPhone(localContactPhone);
                        }
                    } finally {
                        if (phoneCur != null) {
                            phoneCur.close();
                        }
                    }
                }

                // get contact company
                Cursor companyCursor = null;
                try {
                    companyCursor = resolver.query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{
                                    String.valueOf(id),
                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                            }, null
                    );
                    // Only the first organization row is read; any others are ignored.
                    if (companyCursor != null && companyCursor.moveToFirst()) {
                        String company = companyCursor.getString(
                                companyCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)
                        );
                        contact.setCompanyName(company);
                    }
                } finally {
                    if (companyCursor != null) {
                        companyCursor.close();
                    }
                }

                // get contact photo
                Uri photoUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                        ContactsContract.Contacts.Photo.DISPLAY_PHOTO
                );
                AssetFileDescriptor afd = null;
                try {
                    // Opening the display photo tests whether it exists; the URI is kept only when
                    // the open does not throw, and the descriptor is closed right away.
                    afd = resolver.openAssetFileDescriptor(photoUri,"r");
                    contact.setAvatar(photoUri);
                } catch (IOException ignored) {
                    // avatar will be null
                } finally {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                // get contact emails
                Cursor emailCur = null;
                try {
                    emailCur = resolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                    while (emailCur != null && emailCur.moveToNext()) {
                        contact.addEmail(
                                emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                    }
                } finally {
                    if (emailCur != null) {
                        emailCur.close();
                    }
                }

                // Contacts with an empty name, or with neither a phone nor an email, are dropped,
                // and their ids then also lose any favorite during pruning.
                if (!TextUtils.isEmpty(contact.getName()) && (!contact.getPhones().isEmpty() || !contact.getEmails().isEmpty())) {
                    contacts.add(contact);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Names are compared upper-cased, so "alice" and "Bob" order as "ALICE" before "BOB"; null
        // names arrive as "" from getName and sort first.
        contacts.sort((contact1, contact2) -> {
            if (contact1 == null || contact2 == null) {
                return 0;
            }

            String name1 = contact1.getName().toUpperCase();
            String name2 = contact2.getName().toUpperCase();

            return name1.compareTo(name2);
        });

        // Favorites load after the list is complete because pruning needs the id of every kept
        // contact.
        initializeFavorites(contacts);
        return contacts;
    }

    private void initializeFavorites(List<LocalContact> contacts) {
        boolean saveNeeded = false;

        // An empty default means nothing is stored yet; a new empty queue is created and saved so
        // the key exists afterwards.
        String json = DataStoreManager.getStringSync(PREFERENCES_KEY_LOCAL_CONTACTS_FAVORITES, "");
        if (TextUtils.isEmpty(json)) {
            this.favorites = new LinkedBlockingQueue<>();
            saveNeeded = true;
        }
        else {
            Type type = new TypeToken<LinkedBlockingQueue<Long>>() {}.getType();
            // Gson rebuilds the queue from a JSON array of ids through the TypeToken, matching the
            // array that saveFavorites writes.
            this.favorites = gson.fromJson(json, type);
        }

        List<Long> contactIds = new LinkedList<>();
        for (LocalContact contact: contacts) {
            contactIds.add(contact.getId());
        }

        // Stored ids that are not among the kept contacts are removed; for example stored [3, 7]
        // with loaded ids 3 and 5 leaves [3] and triggers a save.
        Iterator<Long> iterator = favorites.iterator();
        while(iterator.hasNext()) {
            long id = iterator.next();
            if (!contactIds.contains(id)) {
                iterator.remove();

                if (!saveNeeded) {
                    saveNeeded = true;
                }
            }
        }

        if (saveNeeded) {
            // A save failure during a load is only logged, so the contact list is still returned.
            try {
                saveFavorites();
            } catch (IllegalStateException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }

        Log.v(tag, "Local contact favorites initialized: " + favorites);
    }

    /**
     * Writes the whole queue as one JSON array string, synchronously; a null queue is skipped with
     * a log entry.
     */
    private void saveFavorites() throws IllegalStateException {
        if (this.favorites == null) {
            Log.d(tag, "Local contacts have not been obtained yet");
            return;
        }

        String json = gson.toJson(this.favorites);
        DataStoreManager.putStringSync(PREFERENCES_KEY_LOCAL_CONTACTS_FAVORITES, json);

        Log.v(tag, "Local contact favorites saved: " + this.favorites);
    }

    /**
     * Throws when favorites are missing, i.e. before the first contacts load has finished.
     */
    private void checkFavorites() throws IllegalStateException {
        if (this.favorites == null) {
            throw new IllegalStateException("Local contacts have not been obtained yet");
        }
    }

    /**
     * Lets the platform phone lookup match the encoded number and reports whether at least one
     * contact row came back.
     */
    public static boolean isNumberInContacts(final Context context, final String number) {
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        String[] projection = new String[] {
                ContactsContract.PhoneLookup._ID,
        };

        boolean isInContacts = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isInContacts = true;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isInContacts;
    }

    /**
     * Returns the display name from the first row the phone lookup yields, or null when nothing
     * matches or the column is absent.
     */
    public static String getContactName(Context context, String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
        String contactName = null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                if (nameIndex != -1) {
                    contactName = cursor.getString(nameIndex);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactName;
    }
}
