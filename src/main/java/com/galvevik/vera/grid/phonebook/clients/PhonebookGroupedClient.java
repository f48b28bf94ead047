/*
 * Holds one PhonebookGrouped instance and maps the data-client insert, delete and obtain
 * operations onto it. Full inserts and noDiffImpl rebuild it from PhonebookProvider. They add
 * groups before contacts so each contact can find its groups by ID, and they switch on ready only
 * afterwards so the bulk load raises no add notifications. Partial inserts and deletes work on
 * whatever instance exists, and onItemsUpdated has it reconcile changed items before the inherited
 * handling runs.
 */
package com.galvevik.vera.grid.phonebook.clients;

import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;
import com.galvevik.vera.grid.phonebook.PhonebookProvider;

import java.util.Collection;

public class PhonebookGroupedClient extends PhonebookDataClient {

    private PhonebookGrouped phonebook;

    @Override
    protected void insertImpl(Phonebook dataList, DataProviderCallback callback) {
        // The argument is not read; the phonebook is rebuilt from the provider's current groups
        // and contacts.
        phonebook = new PhonebookGrouped();
        phonebook.attachEntityCallbacks(this);
        phonebook.addGroups(PhonebookProvider.INSTANCE.get().getGroups());
        phonebook.addContacts(PhonebookProvider.INSTANCE.get().getContacts());
        phonebook.setReady(true);
        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(Phonebook data) {
        phonebook = new PhonebookGrouped();
        phonebook.attachEntityCallbacks(this);
        phonebook.addGroups(PhonebookProvider.INSTANCE.get().getGroups());
        phonebook.addContacts(PhonebookProvider.INSTANCE.get().getContacts());
        phonebook.setReady(true);
        return true;
    }

    @Override
    protected boolean insertContactsImpl(Phonebook data) {
        if (phonebook == null) {
            // An instance created here gets no entity callbacks attached, unlike the full insert.
            phonebook = new PhonebookGrouped();
        }
        // Ready is set before adding, so each new contact raises onContactAdd.
        phonebook.setReady(true);
        phonebook.addContacts(data.getContacts());
        return true;
    }

    @Override
    protected boolean insertGroupsImpl(Phonebook data) {
        if (phonebook == null) {
            // As in insertContactsImpl, a new instance has no callbacks, and ready is set first so
            // each new group raises onGroupAdd.
            phonebook = new PhonebookGrouped();
        }
        phonebook.setReady(true);
        phonebook.addGroups(data.getGroups());
        return true;
    }

    @Override
    protected void updateImpl(DataProviderCallback callback) {
        // There is nothing to update locally, so success is reported at once.
        callback.onSuccess();
    }

    @Override
    protected boolean updateImpl() {
        return true;
    }

    @Override
    protected boolean noDiffImpl() {
        // Rebuilds only when there is no phonebook or it has no groups, treating an empty
        // phonebook as not loaded.
        if (phonebook == null || phonebook.getGroups().isEmpty()) {
            phonebook = new PhonebookGrouped();
            phonebook.attachEntityCallbacks(this);
            phonebook.addGroups(PhonebookProvider.INSTANCE.get().getGroups());
            phonebook.addContacts(PhonebookProvider.INSTANCE.get().getContacts());
            phonebook.setReady(true);
        }
        return true;
    }

    @Override
    protected void deleteImpl(Phonebook dataList, DataProviderCallback callback) {
        // A null argument or a missing phonebook clears it, after which obtain(callback) reports
        // an error.
        if (dataList == null || phonebook == null) {
            phonebook = null;
        } else {
            if (phonebook.getContacts() != null)
                phonebook.getContacts().removeAll(dataList.getContacts());
            if (phonebook.getGroups() != null)
                phonebook.getGroups().removeAll(dataList.getGroups());
        }
        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(Phonebook data) {
        if (data == null || phonebook == null) {
            phonebook = null;
        } else {
            if (phonebook.getContacts() != null)
                phonebook.getContacts().removeAll(data.getContacts());
            if (phonebook.getGroups() != null)
                phonebook.getGroups().removeAll(data.getGroups());
        }
        return true;
    }

    @Override
    protected boolean deleteContactsImpl(Phonebook data) {
        if (data != null && phonebook != null && phonebook.getContacts() != null) {
            // Each contact is removed by ID from every group through removeContact, which notifies
            // listeners.
            for (PhonebookContact contact : data.getContacts())
                phonebook.removeContact(contact);
            phonebook.getContacts().removeAll(data.getContacts());
        }
        return true;
    }

    @Override
    protected boolean deleteGroupsImpl(Phonebook data) {
        if (data != null && phonebook != null && phonebook.getGroups() != null) {
            // Groups are removed by identity through removeGroup, which reports each removed
            // group's former position.
            for (PhonebookGroup group : data.getGroups())
                phonebook.removeGroup(group);
            phonebook.getGroups().removeAll(data.getGroups());
        }
        return true;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<Phonebook> callback) {
        if (phonebook != null) {
            callback.onSuccess(phonebook);
        } else {
            callback.onError("No phonebook initialized.");
        }
    }

    @Override
    public Phonebook obtain() {
        return phonebook;
    }

    @Override
    public Phonebook get() {
        return phonebook;
    }

    @Override
    public void onItemsUpdated(Collection<? extends PersistableModel> newItems) {
        // Requires an initialised phonebook; the phonebook re-files the changed contacts before
        // the inherited handling runs.
        phonebook.groupData(newItems);
        super.onItemsUpdated(newItems);
    }

}
