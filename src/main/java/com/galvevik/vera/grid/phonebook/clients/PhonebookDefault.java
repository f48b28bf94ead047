/*
 * Keeps a phonebook's groups and contacts in two copy-on-write lists, calling the inherited add
 * and remove hooks after each change. An entity is added only if no equal one is already present.
 * Readers get the live lists, so iteration sees a snapshot while writers carry on. The after*
 * methods are empty.
 */
package com.galvevik.vera.grid.phonebook.clients;

import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default in-memory phonebook backed by copy-on-write lists
 */
public class PhonebookDefault extends Phonebook {

    /**
     * Insertion order is kept, and removeGroup reports a group's position in this list.
     */
    private CopyOnWriteArrayList<PhonebookGroup> groups;
    private CopyOnWriteArrayList<PhonebookContact> contacts;

    public PhonebookDefault() {
        groups = new CopyOnWriteArrayList<>();
        contacts = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns the live list itself, so a caller adding to it directly skips both the duplicate
     * check and the onContactAdd hook.
     */
    @Override
    public Collection<PhonebookContact> getContacts() {
        return contacts;
    }

    @Override
    public void addContacts(Collection<PhonebookContact> contactList) {
        // Duplicates are found with equals through contains, so a collection holding one contact
        // twice adds it and reports it only once.
        for (PhonebookContact contact : contactList) {
            if (!contacts.contains(contact)) {
                contacts.add(contact);

                onContactAdd(contact);
            }
        }
    }

    @Override
    public Collection<PhonebookGroup> getGroups() {
        return groups;
    }

    @Override
    public void addGroups(Collection<PhonebookGroup> groupList) {
        for (PhonebookGroup group : groupList) {
            if (!groups.contains(group)) {
                groups.add(group);

                onGroupAdd(group);
            }
        }
    }

    @Override
    public void addContact(PhonebookContact contact) {
        if (!contacts.contains(contact)) {
            contacts.add(contact);

            onContactAdd(contact);
        }
    }

    @Override
    public void removeContact(PhonebookContact contact) {
        // The remove hook runs whether or not the contact was in the list.
        contacts.remove(contact);

        onContactRemove(contact);
    }

    @Override
    public void addGroup(PhonebookGroup group) {
        if (!groups.contains(group)) {
            groups.add(group);

            onGroupAdd(group);
        }
    }

    @Override
    public void removeGroup(PhonebookGroup group) {
        // The index is taken before removal, because afterwards the group is gone: removing B from
        // [A, B, C] passes 1, and a group not in the list passes -1.
        int indexOf = groups.indexOf(group);
        groups.remove(group);

        onGroupRemove(group, indexOf);
    }

    @Override
    public void afterContactAdd(PhonebookContact contact) { }

    @Override
    public void afterContactAdd(PhonebookGroup group, PhonebookContact contact) { }

    @Override
    public void afterContactRemove(PhonebookContact contact) { }

    @Override
    public void afterContactRemove(PhonebookGroup group, PhonebookContact contact) { }

    @Override
    public void afterGroupAdd(PhonebookGroup group) { }

    @Override
    public void afterGroupRemove(PhonebookGroup group) { }

}
