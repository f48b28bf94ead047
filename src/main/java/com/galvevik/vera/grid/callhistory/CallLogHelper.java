/*
 * Resolves display names and avatars for call-history entries by matching each call's remote party
 * against three sources: roster users by identity, and phonebook and device-local contacts by
 * E.164-normalized number. setData records each log's remote number and identity, then
 * setCallHistoryContacts reads local contacts on a worker thread and fills callHistoryContacts,
 * keyed by the number exactly as it appears in the log. resolveUserName and resolveAvatarLink only
 * read that map and return an empty string when nothing matched. addDataCallHistoryContact
 * resolves one later log at a time, and the registered CallHistoryCallback hears when a full build
 * completes or a new match appears.
 */
package com.galvevik.vera.grid.callhistory;

import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.galvevik.vera.grid.obtain.ObtainCallback;
import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookProvider;
import com.galvevik.vera.grid.phonebook.clients.Phonebook;
import com.galvevik.vera.grid.phonebook.local.LocalContact;
import com.galvevik.vera.grid.phonebook.local.LocalContactPhone;
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider;
import com.galvevik.vera.grid.roster.RosterProvider;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.roster.clients.Roster;
import com.galvevik.vera.grid.utils.PhonebookUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogHelper {

    /**
     * Resolved details for one remote number; phoneNumber holds the E.164 form from
     * PhonebookUtils.getE164NumberHacky, while the map key keeps the raw log number.
     */
    private static class CallHistoryContact {
        public String name;
        public String avatar;
        public String phoneNumber;

        public CallHistoryContact(String name, String avatar, String phoneNumber) {
            this.name = name;
            this.avatar = avatar;
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * Singleton created lazily by getInstance; reset clears its state rather than replacing the
     * object.
     */
    public static CallLogHelper INSTANCE;
    private final String tag = "CallLogHelper";
    /**
     * Resolved contacts keyed by the remote number string returned by resolvePhoneNumber, so
     * lookups need no normalization; a later match for the same key replaces the earlier one.
     */
    private final ConcurrentHashMap<String, CallHistoryContact> callHistoryContacts;
    /**
     * Distinct remote numbers seen in logs; these drive the phonebook and local-contact passes of
     * setCallHistoryContacts.
     */
    private final HashSet<String> reducedDataNumbers = new HashSet<>();
    /**
     * Remote identity to remote number; a later log with the same identity overwrites the number.
     * This map drives the roster pass.
     */
    private final HashMap<String, String> reducedDataIdentity = new HashMap<>();
    private CallHistoryCallback callHistoryCallback;

    /**
     * Set only after a build in which roster, phonebook and local contacts were all available;
     * while it is set, setData ignores new data.
     */
    private final AtomicBoolean helperFullyInitialized = new AtomicBoolean();

    private CallLogHelper() throws RuntimeException {
        callHistoryContacts = new ConcurrentHashMap<>();
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static CallLogHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CallLogHelper();
        }
        return INSTANCE;
    }

    public void setData(List<CallLog> data) {
        // Once fully initialized, the complete build is not redone until reset or
        // resetFullInitialization clears the flag; an empty list also skips the build and leaves
        // earlier results in place.
        if (helperFullyInitialized.get() || data.isEmpty()) {
            Log.w(tag, "Call log helper setData abort");
            return;
        }
        // Reduced data must be filled first because setCallHistoryContacts reads only
        // reducedDataNumbers and reducedDataIdentity; that call throws RuntimeException if setData
        // runs on the main thread.
        setReducedData(data);
        setCallHistoryContacts();

        if (data.isEmpty()) {
            Log.w(tag, "Call log helper data is empty");
        } else {
            Log.v(tag, "Call log helper data count: " + data.size());
        }

        if (callHistoryContacts.isEmpty()) {
            Log.w(tag, "Call log helper contacts are empty");
        } else {
            Log.v(tag, "Call log helper contacts count: " + callHistoryContacts.size());
        }

    }

    // storing call numbers and identities for matching contacts
    private void setReducedData(List<CallLog> data) {
        for (CallLog callLog : data) {
            updateReducedData(callLog);
        }
    }

    /**
     * Every log adds its remote number, but only logs with a non-null identity reach the roster
     * pass; the others can match by number only.
     */
    private void updateReducedData(CallLog callLog) {
        String phone = resolvePhoneNumber(callLog);
        reducedDataNumbers.add(phone);
        if (callLog.getRemoteIdentity() != null) {
            reducedDataIdentity.put(callLog.getRemoteIdentity(), phone);
        }
    }

    /**
     * Returns "" when the remote number is null or unmatched, otherwise the name stored by
     * whichever source matched last.
     */
    public String resolveUserName(final CallLog callLog) {
        String phoneNumber = resolvePhoneNumber(callLog);
        if (phoneNumber == null) {
            return "";
        }
        CallHistoryContact contact = callHistoryContacts.get(phoneNumber);
        if (contact == null) {
            return "";
        }

        return contact.name;

    }

    /**
     * Same lookup as resolveUserName; a local-contact match without an avatar URI stores "", so ""
     * also means no avatar.
     */
    public String resolveAvatarLink(final CallLog callLog) {
        String phoneNumber = resolvePhoneNumber(callLog);
        if (phoneNumber == null) {
            return "";
        }
        CallHistoryContact callHistoryContact = callHistoryContacts.get(phoneNumber);
            if (callHistoryContact == null) {
                return "";
            }

            return callHistoryContact.avatar;

    }

    /**
     * Direction "incoming" yields the caller; any other value, including null, yields the callee.
     * For an outgoing call from A to B the remote number is B.
     */
    public String resolvePhoneNumber(CallLog callLog) {
        // get call number of remote user
        if (Objects.equals(callLog.getDirection(), "incoming")) {
            return callLog.getCaller();
        } else {
            return callLog.getCallee();
        }
    }

    /**
     * Rebuilds matches for all reduced data; it blocks on Future.get until local contacts are
     * read, so it refuses to run on the main thread.
     */
    private void setCallHistoryContacts() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new RuntimeException("Instantiation on main thread for call log helper is not allowed");
        List<LocalContact> localContacts = new LinkedList<>();

        Callable<List<LocalContact>> localContactsCallable = new Callable<List<LocalContact>>() {

            @Override
            public List<LocalContact> call() {
                Log.w(tag, "LOCAL contacts callable ");
                AtomicBoolean localContactsRetrieved = new AtomicBoolean();
                List<LocalContact> contacts = new LinkedList<>();
                LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();

                // A missing or uninitialized provider gives an empty list, so matching relies on
                // roster and phonebook only.
                if (localContactsProvider == null || !localContactsProvider.isInitialized()) {
                    localContactsRetrieved.set(true);
                    return contacts;
                }
                // While the provider is still loading, contacts are requested through obtain and
                // its onData callback appends them to the list; the list is returned as soon as
                // obtain returns.
                if (localContactsProvider.isLoadingContacts()) {
                    try {
                        Log.w(tag, "isLoadingContacts ");
                        localContactsProvider.obtain(new ObtainCallback<LocalContact>() {
                            @Override
                            public void onData(List<LocalContact> data) {
                                Log.w(tag, "onData ");
                                contacts.addAll(data);
                                localContactsRetrieved.set(true);
                            }
                        });
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        Log.e(tag, e.getMessage(), e);
                        localContactsRetrieved.set(true);
                    }

                } else {
                    try {
                        Log.w(tag, "not loading contacts ");
                        // When not loading, the already loaded contacts are copied; a null result
                        // counts as none.
                        List<LocalContact> localContacts = localContactsProvider.getLoadedContacts();
                        if (localContacts != null) {
                            contacts.addAll(localContacts);
                        }
                        localContactsRetrieved.set(true);
                    } catch (IllegalStateException e) {
                        Log.e(tag, e.getMessage(), e);
                        localContactsRetrieved.set(true);
                    }
                }

                return contacts;
            }
        };


        // The callable runs on its own single thread and get() blocks here until it finishes; on
        // rejection, failure or interruption the error is logged and matching continues with an
        // empty local list.
        ExecutorService localContactsExecutor = Executors.newSingleThreadExecutor();
        try {
            Future<List<LocalContact>> localContactsFuture = localContactsExecutor.submit(localContactsCallable);

            localContacts.addAll(localContactsFuture.get());

            localContactsExecutor.shutdown();
        } catch (RejectedExecutionException | ExecutionException | InterruptedException e) {

            Log.e(tag, e.getMessage(), e);
        }

        if (localContacts.isEmpty()) {
            Log.w(tag, "Call log local contacts empty");
        } else {
            Log.v(tag, "Call log local contacts count: " + localContacts.size());
        }

        // Either source may be null; a missing one contributes no candidates and also keeps full
        // initialization from being set.
        Roster roster = RosterProvider.INSTANCE.get();
        Phonebook phonebook = PhonebookProvider.INSTANCE.get();

        List<RosterUser> rosterUsers = new LinkedList<>();
        if (roster != null) {
            Log.v(tag, "Call log roster contacts count: " + roster.getUsers().size());
            rosterUsers.addAll(roster.getUsers());

        } else {
            Log.v(tag, "Call log roster not found: ");
        }

        List<PhonebookContact> phonebookContacts = new LinkedList<>();
        if (phonebook != null) {
            phonebookContacts.addAll(phonebook.getContacts());
            Log.v(tag, "Call log phonebook contacts count: " + phonebook.getContacts().size());
        } else {
            Log.v(tag, "Call log phonebook not found: ");
        }

        Log.d(tag, "Call log call history reduced numbers count: " + reducedDataNumbers.size() + " " + this);
        Log.d(tag, "Call log call history reduced identities count: " + reducedDataIdentity.size() + " " + this);


        // Roster pass: for each recorded identity, the first roster user whose IDENTITY field
        // equals it supplies display name and avatar, stored under the raw number. Because the
        // number passes run later, a phonebook or local match for the same number replaces this
        // entry.
        for (String identity : reducedDataIdentity.keySet()) {
            String number = reducedDataIdentity.get(identity);
            String e164Number = PhonebookUtils.getE164NumberHacky(number, true);
            if (identity == null || number == null) continue;

            for (RosterUser rosterUser : rosterUsers) {
                String identityRoster = rosterUser.getFieldValue(RosterUser.IDENTITY);

                if (identityRoster == null) continue;

                if (Objects.equals(identityRoster, identity)) {
                    String avatar = rosterUser.getFieldValue(RosterUser.AVATAR);
                    String name = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);
                    CallHistoryContact callHistoryContact = new CallHistoryContact(name, avatar, e164Number);
                    callHistoryContacts.put(number, callHistoryContact);
                    break;
                }
            }
        }

        // Number pass: each log number is normalized and compared with normalized phonebook
        // numbers, and local contacts are tried only if no phonebook contact matched, so the final
        // precedence is phonebook, then local, then roster.
        for (String logNumber : reducedDataNumbers) {
            String number = PhonebookUtils.getE164NumberHacky(logNumber, true);
            if (logNumber == null) continue;

            boolean found = false;
            // iterate over phonebook to find matching numbers
            for (PhonebookContact phonebookContact : phonebookContacts) {

                // DATA_NUMBERS holds a JSON array of objects with a "number" string; contacts
                // without it are skipped.
                String phones = phonebookContact.getData(PhonebookContact.DATA_NUMBERS);
                if (phones == null) continue;
                List<String> numbers = new LinkedList<>();

                try {
                    JSONArray phonesJson = new JSONArray(phones);
                    for (int i = 0; i < phonesJson.length(); i++) {
                        JSONObject phone = phonesJson.getJSONObject(i);
                        numbers.add(PhonebookUtils.getE164NumberHacky(phone.getString("number"), true));
                    }
                } catch (JSONException e) {

                    // A malformed array keeps the numbers parsed before the error, and the contact
                    // is still compared using them.
                    Log.e(tag, e.getMessage(), e);
                }

                // Each equal entry writes the same key with the same data; found stops the scan
                // after this contact.
                for (String phoneNo : numbers) {
                    if (phoneNo.equals(number)) {
                        String avatar = phonebookContact.getData(PhonebookContact.AVATAR);
                        String name = phonebookContact.getDisplayName();
                        CallHistoryContact callHistoryContact = new CallHistoryContact(name, avatar, number);
                        callHistoryContacts.put(logNumber, callHistoryContact);
                        found = true;
                    }
                }
                if (found) break;
            }
            // iterate over local contacts to find matching numbers
            if (!found) {
                for (LocalContact localContact : localContacts) {
                    List<LocalContactPhone> phones = localContact.getPhones();

                    for (LocalContactPhone phone : phones) {
                        if (number.equals(PhonebookUtils.getE164NumberHacky(phone.getPhone(), true))) {
                            String name = localContact.getName();
                            Uri uri = localContact.getAvatar();
                            String avatar = uri != null ? uri.toString() : "";
                            CallHistoryContact callHistoryContact = new CallHistoryContact(name, avatar, number);
                            callHistoryContacts.put(logNumber, callHistoryContact);
                            found = true;
                        }
                        if (found) break;
                    }
                }

            }
        }

        // The flag is set only when roster and phonebook exist and local contacts are not still
        // loading; otherwise it stays false so the next setData rebuilds, and onFullyInitialized
        // is not sent.
        if (roster != null && phonebook != null && !checkLocalContactsLoading()) {
            helperFullyInitialized.set(true);
            if (callHistoryCallback != null) {
                callHistoryCallback.onFullyInitialized();
            }
        }
    }

    /**
     * True only while an initialized provider is still loading; a missing provider counts as not
     * loading.
     */
    private boolean checkLocalContactsLoading() {
        LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
        if (localContactsProvider == null) return false;
        return localContactsProvider.isInitialized() && localContactsProvider.isLoadingContacts();
    }

    /**
     * Resolves one log without blocking: it uses the same three sources, but local contacts only
     * if they are already loaded, never waiting for them.
     */
    public void addDataCallHistoryContact(CallLog callLog) {
        String phone = resolvePhoneNumber(callLog);
        String number = PhonebookUtils.getE164NumberHacky(phone, true);

        // Skips when the number is null or when both number and identity are already recorded. A
        // log with a null remote identity is never skipped by this test, because
        // reducedDataIdentity never receives a null key, so its number is looked up again each
        // time.
        if (phone == null || (reducedDataNumbers.contains(phone) && reducedDataIdentity.get(callLog.getRemoteIdentity()) != null)) {
            return;
        }

        // Records the log first so a later setData rebuild also covers it.
        updateReducedData(callLog);

        List<RosterUser> rosterUsers = new ArrayList<>();
        Roster roster = RosterProvider.INSTANCE.get();

        if (roster != null) {
            Log.v(tag, "Call log roster contacts count: " + roster.getUsers().size());
            rosterUsers.addAll(roster.getUsers());
        } else {
            Log.v(tag, "Call log roster not found: ");
        }


        Phonebook phonebook = PhonebookProvider.INSTANCE.get();
        List<PhonebookContact> phonebookContacts = new LinkedList<>();
        if (phonebook != null) {

            phonebookContacts.addAll(phonebook.getContacts());
            Log.v(tag, "Call log phonebook contacts count: " + phonebook.getContacts().size());
        } else {
            Log.v(tag, "Call log phonebook not found: ");
        }

        LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
        List<LocalContact> localContacts = new LinkedList<>();

        if (localContactsProvider != null && localContactsProvider.isInitialized()) {
            if (!localContactsProvider.isLoadingContacts()) {
                List<LocalContact> loadedContacts = localContactsProvider.getLoadedContacts();
                if (loadedContacts != null) localContacts = loadedContacts;

            }
        }


        // All three passes write under the same raw key and each later pass overwrites the earlier
        // one, so here local wins over phonebook, which wins over roster.
        boolean newDataAdded = false;

        String identity = callLog.getRemoteIdentity();
        for (RosterUser rosterUser : rosterUsers) {
            String identityRoster = rosterUser.getFieldValue(RosterUser.IDENTITY);

            if (identityRoster == null) continue;

            // A null remote identity matches no roster user, since users with a null IDENTITY are
            // skipped first.
            if (Objects.equals(identityRoster, identity)) {
                String avatar = rosterUser.getFieldValue(RosterUser.AVATAR);
                String name = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);
                CallHistoryContact callHistoryContact = new CallHistoryContact(name, avatar, number);
                callHistoryContacts.put(phone, callHistoryContact);
                newDataAdded = true;
                break;
            }
        }


        boolean phonebookMatched = false;
        for (PhonebookContact phonebookContact : phonebookContacts) {
            String phones = phonebookContact.getData(PhonebookContact.DATA_NUMBERS);

            List<String> numbers = new LinkedList<>();
            // A null or empty DATA_NUMBERS is logged and yields no numbers instead of a parse
            // error.
            if (phones == null || phones.isEmpty()) {
                Log.w(tag, "Phones is null or empty for contact: " + phonebookContact.getDisplayName());
            } else {
                try {
                    JSONArray phonesJson = new JSONArray(phones);
                    for (int i = 0; i < phonesJson.length(); i++) {
                        JSONObject phoneEntry = phonesJson.getJSONObject(i);
                        numbers.add(PhonebookUtils.getE164NumberHacky(phoneEntry.getString("number"), true));
                    }
                } catch (JSONException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }


            for (String phoneNo : numbers) {
                if (phoneNo.equals(number)) {
                    String avatar = phonebookContact.getData(PhonebookContact.AVATAR);
                    String name = phonebookContact.getDisplayName();
                    CallHistoryContact callHistoryContact = new CallHistoryContact(name, avatar, number);
                    callHistoryContacts.put(phone, callHistoryContact);
                    newDataAdded = true;
                    phonebookMatched = true;
                }
            }
            if (phonebookMatched) break;
        }


        boolean localMatched = false;
        for (LocalContact localContact : localContacts) {
            List<LocalContactPhone> phones = localContact.getPhones();

            for (LocalContactPhone phoneNo : phones) {
                if (number.equals(PhonebookUtils.getE164NumberHacky(phoneNo.getPhone(), true))) {
                    String name = localContact.getName();
                    Uri uri = localContact.getAvatar();
                    String avatarUrl = uri != null ? uri.toString() : "";
                    CallHistoryContact callHistoryContact = new CallHistoryContact(name, avatarUrl, number);
                    callHistoryContacts.put(phone, callHistoryContact);
                    newDataAdded = true;
                    localMatched = true;
                }
                if (localMatched) break;
            }
        }

        Log.v(tag, "addDataCallHistoryContact: " + newDataAdded);
        // onNewContact fires when any source matched, even if the match repeats data already
        // stored.
        if (callHistoryCallback != null && newDataAdded)
            callHistoryCallback.onNewContact();
    }

    /**
     * Holds a single callback; a new registration replaces the previous one, and null silences
     * both notifications.
     */
    public void registerCallback(CallHistoryCallback callHistoryCallback) {
        this.callHistoryCallback = callHistoryCallback;
    }

    /**
     * Clears the identity map, the resolved contacts and the flag so the next setData rebuilds;
     * the resolve methods return "" until then.
     */
    public void reset() {
        Log.w(tag, "reset: " + this);
        reducedDataIdentity.clear();
        callHistoryContacts.clear();
        helperFullyInitialized.set(false);
    }

    /**
     * Clears only the flag; existing matches stay readable and the next setData adds to or
     * overwrites them.
     */
    public void resetFullInitialization() {
        helperFullyInitialized.set(false);
    }

    /**
     * onFullyInitialized comes from setCallHistoryContacts on the non-main thread that called
     * setData; onNewContact comes from addDataCallHistoryContact on its caller's thread.
     */
    public interface CallHistoryCallback {
        void onFullyInitialized();

        void onNewContact();
    }
}
