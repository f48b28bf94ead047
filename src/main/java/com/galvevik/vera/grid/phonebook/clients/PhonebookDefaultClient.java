/*
 * Stores phonebook groups and contacts through DataManager.FILESYSTEM and caches the last loaded
 * or written phonebook in a volatile field. Each operation has a synchronous variant and a
 * background variant that runs on a private executor, and both hold this object's monitor while
 * writing, reloading or replacing the cache. A write counts as successful only when the store
 * reports a count equal to the collection's size, and the cache changes only then. Whole-phonebook
 * deletes drop the cache, and obtain rebuilds it from the stored records.
 */
package com.galvevik.vera.grid.phonebook.clients;

import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Default phonebook client, storing data in the filesystem database
 */
public class PhonebookDefaultClient extends PhonebookDataClient {

    /**
     * Volatile so that get(), which takes no lock, sees the latest assigned phonebook; null means
     * nothing is cached yet or the data was deleted.
     */
    private volatile Phonebook phonebook;

    /**
     * Background variants queue their work here; each task still locks this client, so it waits
     * for any synchronous call in progress.
     */
    private final Executor mExecutor = TaskExecutor.getNewInstance(1);

    @Override
    protected void insertImpl(final Phonebook phonebook, final DataProviderCallback callback) {
        mExecutor.execute(() -> {
            synchronized (PhonebookDefaultClient.this) {
                Collection<PhonebookGroup> groups = phonebook.getGroups();
                Collection<PhonebookContact> contacts = phonebook.getContacts();

                // Both inserts always run, since each result is stored before they are combined.
                // Example: 3 of 3 groups stored but 2 of 4 contacts stored gives false, and an
                // error is reported even though the groups were written.
                boolean groupsInserted = DataManager.FILESYSTEM.insert(groups) == groups.size();
                boolean contactsInserted = DataManager.FILESYSTEM.insert(contacts) == contacts.size();

                if (groupsInserted && contactsInserted) {
                    // Inside the lambda, this is the enclosing client, so this.phonebook is the
                    // cached field while phonebook is the argument being inserted.
                    Phonebook cached = this.phonebook;

                    // With nothing cached yet, a fresh PhonebookDefault is started that holds only
                    // the inserted entities; the stored ones are not loaded.
                    if (cached == null) {
                        cached = new PhonebookDefault();
                    }

                    // PhonebookDefault skips entities that are already present, so inserting the
                    // same data again leaves the cache unchanged.
                    cached.addContacts(contacts);
                    cached.addGroups(groups);

                    this.phonebook = cached;

                    if (callback != null) {
                        // The callback runs while the monitor is still held, so a callback that
                        // blocks delays every other operation on this client.
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to insert data.");
                    }
                }
            }
        });
    }

    /**
     * Follows the same steps as the background insert, but runs on the caller's thread and returns
     * the result instead of passing it to a callback.
     */
    @Override
    protected synchronized boolean insertImpl(Phonebook phonebook) {
        Collection<PhonebookGroup> groups = phonebook.getGroups();
        Collection<PhonebookContact> contacts = phonebook.getContacts();

        boolean groupsInserted = DataManager.FILESYSTEM.insert(groups) == groups.size();
        boolean contactsInserted = DataManager.FILESYSTEM.insert(contacts) == contacts.size();

        if (groupsInserted && contactsInserted) {
            Phonebook cached = this.phonebook;

            if (cached == null) {
                cached = new PhonebookDefault();
            }

            cached.addContacts(contacts);
            cached.addGroups(groups);

            this.phonebook = cached;
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected synchronized boolean insertContactsImpl(Phonebook phonebook) {
        Collection<PhonebookContact> contacts = phonebook.getContacts();
        boolean inserted = DataManager.FILESYSTEM.insert(contacts) == contacts.size();
        Phonebook cached = this.phonebook;

        // The cache is extended only if it already exists. With no cache, the contacts are only in
        // the store and appear on the next load by obtain.
        if (inserted && cached != null) {
            cached.addContacts(contacts);
            this.phonebook = cached;
        }

        return inserted;
    }

    @Override
    protected synchronized boolean insertGroupsImpl(Phonebook phonebook) {
        Collection<PhonebookGroup> groups = phonebook.getGroups();
        boolean inserted = DataManager.FILESYSTEM.insert(groups) == groups.size();
        Phonebook cached = this.phonebook;

        if (inserted && cached != null) {
            cached.addGroups(groups);
            this.phonebook = cached;
        }

        return inserted;
    }

    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        mExecutor.execute(() -> {
            synchronized (PhonebookDefaultClient.this) {
                // Updating writes the cached groups and contacts back to the store, so with no
                // cache there is nothing to write and the call fails.
                if (phonebook == null) {
                    if (callback != null) {
                        callback.onError("Phonebook is not initialized.");
                    }
                    return;
                }

                Collection<PhonebookGroup> groups = phonebook.getGroups();
                Collection<PhonebookContact> contacts = phonebook.getContacts();

                // As with insert, both updates run, and success needs each reported count to equal
                // its collection's size.
                boolean groupsUpdated = DataManager.FILESYSTEM.update(groups) == groups.size();
                boolean contactsUpdated = DataManager.FILESYSTEM.update(contacts) == contacts.size();

                if (groupsUpdated && contactsUpdated) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to update data.");
                    }
                }
            }
        });
    }

    @Override
    protected synchronized boolean updateImpl() {
        if (phonebook == null) {
            return false;
        }

        Collection<PhonebookGroup> groups = phonebook.getGroups();
        Collection<PhonebookContact> contacts = phonebook.getContacts();

        boolean groupsUpdated = DataManager.FILESYSTEM.update(groups) == groups.size();
        boolean contactsUpdated = DataManager.FILESYSTEM.update(contacts) == contacts.size();

        return groupsUpdated && contactsUpdated;
    }

    /**
     * Always true, so noDiff in the base class always notifies insert subscribers for this client.
     */
    @Override
    protected boolean noDiffImpl() {
        return true;
    }

    @Override
    protected synchronized void deleteImpl(final Phonebook phonebook, final DataProviderCallback callback) {
        mExecutor.execute(() -> {
            synchronized (PhonebookDefaultClient.this) {
                // A null argument means delete everything: both named stores are cleared, the
                // cache is dropped, and success is reported with no further check.
                if (phonebook == null) {
                    DataManager.FILESYSTEM.nuke(PhonebookContact.PHONEBOOK_CONTACT_DB_NAME);
                    DataManager.FILESYSTEM.nuke(PhonebookGroup.PHONEBOOK_GROUP_DB_NAME);
                    // The lambda parameter phonebook hides the field, so the field is reached
                    // through PhonebookDefaultClient.this.
                    PhonebookDefaultClient.this.phonebook = null;

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    // The sizes compared below are those of these copies.
                    List<PhonebookContact> contactList = new LinkedList<>(phonebook.getContacts());
                    List<PhonebookGroup> groupList = new LinkedList<>(phonebook.getGroups());

                    boolean groupsDeleted = DataManager.FILESYSTEM.delete(groupList) == groupList.size();
                    boolean contactsDeleted = DataManager.FILESYSTEM.delete(contactList) == contactList.size();

                    if (groupsDeleted && contactsDeleted) {
                        // When a partial delete succeeds, the whole cache is dropped rather than
                        // trimmed, so the next obtain reloads whatever remains from the store.
                        PhonebookDefaultClient.this.phonebook = null;
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError("Couldn't delete data.");
                        }
                    }
                }
            }
        });
    }

    @Override
    protected synchronized boolean deleteImpl(Phonebook phonebook) {
        if (phonebook == null) {
            DataManager.FILESYSTEM.nuke(PhonebookContact.PHONEBOOK_CONTACT_DB_NAME);
            DataManager.FILESYSTEM.nuke(PhonebookGroup.PHONEBOOK_GROUP_DB_NAME);

            this.phonebook = null;
            return true;
        }

        List<PhonebookContact> contactList = new LinkedList<>(phonebook.getContacts());
        List<PhonebookGroup> groupList = new LinkedList<>(phonebook.getGroups());

        boolean groupsDeleted = DataManager.FILESYSTEM.delete(groupList) == groupList.size();
        boolean contactsDeleted = DataManager.FILESYSTEM.delete(contactList) == contactList.size();

        if (groupsDeleted && contactsDeleted) {
            this.phonebook = null;
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected synchronized boolean deleteContactsImpl(Phonebook phonebook) {
        Collection<PhonebookContact> contacts = phonebook.getContacts();
        boolean deleted = DataManager.FILESYSTEM.delete(contacts) == contacts.size();
        Phonebook cached = this.phonebook;

        // Unlike deleteImpl, this trims the existing cache by calling removeContact once for each
        // deleted contact.
        if (deleted && cached != null) {
            for (PhonebookContact contact : contacts) {
                cached.removeContact(contact);
                this.phonebook = cached;
            }
        }

        return deleted;
    }

    @Override
    protected synchronized boolean deleteGroupsImpl(Phonebook phonebook) {
        Collection<PhonebookGroup> groups = phonebook.getGroups();
        boolean deleted = DataManager.FILESYSTEM.delete(groups) == groups.size();
        Phonebook cached = this.phonebook;

        // The cache is always a PhonebookDefault or null, so each removeGroup call reports the
        // group's index taken before removal.
        if (deleted && cached != null) {
            for (PhonebookGroup group : groups) {
                cached.removeGroup(group);
                this.phonebook = cached;
            }
        }

        return deleted;
    }

    /**
     * Obtain data (if not already loaded - trigger async loading)
     *
     * @param callback - function, that returns result in the background
     */
    @Override
    public void obtain(final DataProviderObtainingCallback<Phonebook> callback) {
        mExecutor.execute(() -> {
            // getPhonebookLazy is synchronized, so this task waits for any write in progress
            // before it loads or returns the cache.
            Phonebook loaded = getPhonebookLazy();

            if (callback != null) {
                callback.onSuccess(loaded);
            }
        });
    }

    /**
     * Runs on the caller's thread and may read both stores if nothing suitable is cached.
     */
    @Override
    public Phonebook obtain() {
        return getPhonebookLazy();
    }

    /**
     * Returns the cache as it is, possibly null, without loading anything.
     */
    @Override
    public Phonebook get() {
        return phonebook;
    }

    /**
     * Get cached phonebook or lazy load it (also reloads when it has no groups)
     *
     * @return - phonebook
     */
    private synchronized Phonebook getPhonebookLazy() {
        // A cache with no groups counts as unloaded, so a phonebook that holds only contacts is
        // rebuilt from the stores on every call.
        if (phonebook == null || phonebook.getGroups().isEmpty()) {
            List<PhonebookContact> contactList = new LinkedList<>();
            List<PhonebookGroup> groupList = new LinkedList<>();

            Collection<GridEntityDTO> contactRecords = DataManager.FILESYSTEM.select(PhonebookContact.PHONEBOOK_CONTACT_DB_NAME);
            Collection<GridEntityDTO> groupRecords = DataManager.FILESYSTEM.select(PhonebookGroup.PHONEBOOK_GROUP_DB_NAME);

            for (GridEntityDTO record : contactRecords) {
                PhonebookContact contact = new PhonebookContact();
                // Each stored record becomes a new entity filled by populateWithData, in the order
                // that select's collection yields the records.
                contact.populateWithData(record);

                contactList.add(contact);
            }

            for (GridEntityDTO record : groupRecords) {
                PhonebookGroup group = new PhonebookGroup();
                group.populateWithData(record);

                groupList.add(group);
            }

            // The new phonebook fully replaces the old cache, and this client is passed to
            // attachEntityCallbacks before the phonebook is published.
            Phonebook cached = new PhonebookDefault();
            cached.addContacts(contactList);
            cached.addGroups(groupList);
            cached.attachEntityCallbacks(this);

            phonebook = cached;
        }

        return phonebook;
    }

}
