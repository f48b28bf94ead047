/*
 * Keeps a phonebook as an ordered list of pairs, each pairing a group with the contacts filed
 * under it, and reports changes through the inherited onGroupAdd, onContactAdd, onContactRemove
 * and onGroupRemove calls. Groups are kept sorted by their numeric ORDER value, and contacts are
 * placed into every group whose ID appears in their own group list. groupData reconciles incoming
 * contacts against those lists: it inserts them at an alphabetical position or takes them out of
 * groups they no longer list. The ready flag gates the add notifications, so a bulk load done
 * before setReady(true) stays silent, while no removal path checks it. Every mutating method is
 * synchronized on the instance.
 */
package com.galvevik.vera.grid.phonebook.clients;

import android.util.Log;
import android.util.Pair;

import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhonebookGrouped extends Phonebook {

    /**
     * Public type markers; this class itself never reads them.
     */
    public static final String TYPE_PERSONAL = "system_private";
    public static final String TYPE_SHARED = "system_public";

    /**
     * Gates the add notifications; it is false until setReady(true), so loading before that raises
     * no onGroupAdd or onContactAdd.
     */
    private final AtomicBoolean ready = new AtomicBoolean();
    private final String tag = getClass().getSimpleName();
    /**
     * Holds one pair per group, in ORDER sequence after sort(). The lists are copy-on-write, so
     * readers iterating them walk a stable snapshot while the synchronized writers change them.
     */
    private CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> groups = new CopyOnWriteArrayList<>();

    @Override
    public Collection<PhonebookContact> getContacts() {
        // The HashSet collapses a contact filed under several groups into one entry, and the
        // result is a new set in no particular order.
        Set<PhonebookContact> contacts = new HashSet<>();
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> ctg : groups) {
            contacts.addAll(ctg.second);
        }
        return contacts;
    }

    /**
     * Copies both list levels, so the caller gets new outer and inner lists it may change freely,
     * while the group and contact objects themselves are shared.
     */
    public CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> copyCollection() {
        CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> tmp = new CopyOnWriteArrayList<>();
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> ctg : groups) {
            CopyOnWriteArrayList<PhonebookContact> list = new CopyOnWriteArrayList<>();
            list.addAll(ctg.second);
            tmp.add(new Pair<>(ctg.first, list));
        }
        return tmp;
    }

    @Override
    public Collection<PhonebookGroup> getGroups() {
        // Returns the groups as a new list in the current pair order, which is ORDER order after
        // the last sort.
        List<PhonebookGroup> list = new LinkedList<>();
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> ctg : groups) {
            list.add(ctg.first);
        }
        return list;
    }

    @Override
    public synchronized void addGroup(PhonebookGroup group) {
        // Duplicates are detected by identity, not equals, so a different object with the same ID
        // is added as a second group.
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups) {
            if (pair.first == group)
                return;
        }
        Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> newPair = new Pair<>(group, new CopyOnWriteArrayList<>());
        groups.add(newPair);
        // Re-sorts the groups and re-files every contact already held, so the new group picks up
        // held contacts that list its ID.
        groupData();
        // The notification comes after sorting, so the group already sits at its final position.
        if (ready.get()) {
            onGroupAdd(group);
        }
    }

    @Override
    public synchronized void addGroups(Collection<PhonebookGroup> groupList) {
        // The label lets a match in the inner loop jump straight to the next incoming group.
        batch:
        for (PhonebookGroup group : groupList) {
            // an already known group is skipped
            for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups) {
                if (pair.first == group)
                    continue batch;
            }
            Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> newPair = new Pair<>(group, new CopyOnWriteArrayList<>());
            groups.add(newPair);
            // Unlike addGroup, the notification fires before the batch is sorted, in the order the
            // groups arrive.
            if (ready.get()) {
                onGroupAdd(group);
            }
        }
        // Sorting and re-filing run once for the whole batch rather than once per group.
        groupData();
    }

    @Override
    public synchronized void addContacts(Collection<PhonebookContact> contactList) {
        // Sorts the caller's collection in place, so it must support clear and addAll; the appends
        // in addContact then fill each group alphabetically.
        sortContacts(contactList);
        for (PhonebookContact contact : contactList) {
            this.addContact(contact);
        }
    }

    @Override
    public synchronized void addContact(PhonebookContact contact) {
        // Groups are found through the ID strings the contact carries. A contact may be filed
        // under several groups, and no duplicate check is made here.
        List<String> groups = contact.getGroups();
        // A contact with no groups is stored nowhere; only the ungrouped notification is raised.
        if (groups.size() == 0) {
            if (ready.get()) {
                onContactAdd(contact);
            }
            return;
        }
        for (String groupId : groups) {
            PhonebookGroup pbgroup = null;
            Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = null;
            Iterator<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> iterator =
                    this.groups.iterator();
            // Searches linearly for the first group whose ID equals groupId. When none matches,
            // pair keeps the last visited entry, but it is unused because pbgroup stays null.
            while (iterator.hasNext()) {
                pair = iterator.next();
                PhonebookGroup tmpGroup = pair.first;
                if (groupId.equals(tmpGroup.getValue(PhonebookGroup.ID))) {
                    pbgroup = tmpGroup;
                    break;
                }
            }
            if (pbgroup != null) {
                CopyOnWriteArrayList<PhonebookContact> contacts = pair.second;
                if (contacts == null) {
                    contacts = new CopyOnWriteArrayList<>();
                    Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> newPair =
                            new Pair<>(pbgroup, contacts);
                    this.groups.add(newPair);
                }
                // Appended at the end rather than at a sorted position, so the reported index is
                // the last slot, e.g. 3 for a list that held three contacts.
                contacts.add(contact);
                int index = contacts.size() - 1;
                if (ready.get()) {
                    onContactAdd(pbgroup, contact, index);
                }
            } else {
                // An unknown group ID is logged as a non-fatal error, and the contact's remaining
                // group IDs are still processed.
                LogNonFatalsHelper.log(PhonebookGrouped.class, "addContact",
                        new IllegalStateException("No group available for contact with id: " +
                                contact.getFieldValue(PhonebookContact.ID) + " for group id: " +
                                groupId));
            }
        }
    }

    @Override
    public synchronized void removeContact(PhonebookContact contact) {
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : groups) {
            PhonebookGroup pbGroup = pair.first;
            CopyOnWriteArrayList<PhonebookContact> contacts = pair.second;
            // Iterating a copy-on-write list walks a snapshot, so removing inside the loop does
            // not disturb it.
            for (PhonebookContact tmpContact : contacts) {
                String contactId = contact.getFieldValue(PhonebookContact.ID);
                // Contacts match by their ID field, so a different object with the same ID is
                // removed, and a null ID matches nothing.
                if (contactId != null && contactId.equals(tmpContact.getFieldValue(PhonebookContact.ID))) {
                    // The index is read before removal so listeners learn the slot the contact
                    // occupied; this notification ignores the ready flag.
                    int index = contacts.indexOf(tmpContact);
                    contacts.remove(tmpContact);
                    onContactRemove(pbGroup, tmpContact, index);
                }
            }
        }
    }

    @Override
    public synchronized void removeGroup(PhonebookGroup group) {
        Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pToRemove = null;
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> p : groups) {
            // Groups match by identity, as in addGroup.
            if (p.first == group) {
                pToRemove = p;
                break;
            }
        }
        if (pToRemove != null) {
            // The position is read before removal for the same reason as in removeContact, and the
            // group's contact list goes with the pair.
            int pos = groups.indexOf(pToRemove);
            groups.remove(pToRemove);
            onGroupRemove(group, pos);
        }
    }

    /**
     * Returns the live list, unlike copyCollection, so changes made through it skip sorting and
     * notifications.
     */
    public CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> getGroupedContacts() {
        return this.groups;
    }

    public void setReady(boolean state) {
        ready.set(state);
    }

    @Override
    public void afterContactAdd(PhonebookGroup group, PhonebookContact contact) {
    }

    @Override
    public void afterContactAdd(PhonebookContact contact) {
    }

    @Override
    public void afterContactRemove(PhonebookGroup group, PhonebookContact contact) {
    }

    @Override
    public void afterContactRemove(PhonebookContact contact) {
    }

    @Override
    public void afterGroupAdd(PhonebookGroup group) {
    }

    @Override
    public void afterGroupRemove(PhonebookGroup group) {
    }

    private synchronized void groupData() {
        // A LinkedHashSet keeps first-seen order while collapsing a contact filed in several
        // groups into one entry, so each contact is reconciled once.
        Set<PhonebookContact> allContacts = new LinkedHashSet<>();
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> tmpPair : PhonebookGrouped.this.groups) {
            allContacts.addAll(tmpPair.second);
        }
        groupData(allContacts);
    }

    synchronized void groupData(Collection<? extends PersistableModel> newInserts) {
        // Groups are sorted first, so the loops below visit them in ORDER sequence.
        sort();
        for (PersistableModel data : newInserts) {
            // jesli nie jest kontaktem - zabezpieczenie
            if (!(data instanceof PhonebookContact))
                continue;
            PhonebookContact contact = (PhonebookContact) data;
            // jesli kontakt nie jest jest dodany do zadnej z grup - usun, jesli istnieje
            if (contact.getGroups().isEmpty()) {
                for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : PhonebookGrouped.this.groups) {
                    CopyOnWriteArrayList<PhonebookContact> query = pair.second;
                    // Removal here uses equals and raises no notification, unlike the removal
                    // further down.
                    query.remove(contact);
                }
                continue;
            }
            // dodaj kontakt jesli jeszcze tam nie ma
            List<String> extisting = contact.getGroups();
            // Collects the IDs of held groups that the contact does not list. Example: with groups
            // a, b and c and a contact listing a and c, notExisting is [b].
            List<String> notExisting = new LinkedList<>();
            for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : PhonebookGrouped.this.groups) {
                PhonebookGroup group = pair.first;
                String id = group.getValue(PhonebookGroup.ID);
                if (!extisting.contains(id)) {
                    notExisting.add(id);
                }
            }
            for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : PhonebookGrouped.this.groups) {
                PhonebookGroup group = pair.first;
                CopyOnWriteArrayList<PhonebookContact> query = pair.second;
                // Continuing the example, the contact is taken out of b if present and inserted
                // into a and c where missing, while groups that already hold it are left alone.
                if (notExisting.contains(group.getValue(PhonebookGroup.ID))) {
                    if (query.contains(contact)) {
                        int index = query.indexOf(contact);
                        query.remove(contact);
                        // This removal is reported even when not ready.
                        onContactRemove(group, contact, index);
                    }
                } else if (!query.contains(contact)) {
                    // Insertion goes to the alphabetical slot the helper computes, unlike the
                    // plain append in the public addContact.
                    int index = addContact(contact, query);
                    if (ready.get()) {
                        onContactAdd(group, contact, index);
                    }
                }
            }
        }
    }

    private synchronized void sortContacts(Collection<PhonebookContact> contactList) {
        // Sorts a copy, then rewrites the caller's collection. A null element throws, and display
        // names must be non-null.
        ArrayList<PhonebookContact> list = new ArrayList<>(contactList);
        Collections.sort(list, new Comparator<PhonebookContact>() {
            @Override
            public int compare(PhonebookContact o1, PhonebookContact o2) {
                if (o1 == null || o2 == null) {
                    throw new IllegalArgumentException("Can't compare null [1]");
                }
                // Lowercasing makes the order case-insensitive, so "anna" comes before "Bob".
                String object1Label = o1.getDisplayName().toLowerCase();
                String object2Label = o2.getDisplayName().toLowerCase();
                return object1Label.compareTo(object2Label);
            }
        });
        contactList.clear();
        contactList.addAll(list);
    }

    private synchronized void sort() {
        ArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>>
                list = new ArrayList<>(groups);
        Collections.sort(list,
                new Comparator<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>>() {
                    @Override
                    public int compare(Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> o1,
                                       Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> o2) {
                        if (o1 == null || o2 == null) {
                            throw new IllegalArgumentException("Can't compare null [1]");
                        }
                        if (o1.first == null || o2.first == null) {
                            throw new IllegalArgumentException("Can't compare null [2]");
                        }
                        // A null ORDER also counts as 0, because parseInt throws
                        // NumberFormatException for null.
                        String o1OrderValue = o1.first.getValue(PhonebookGroup.ORDER);
                        String o2OrderValue = o2.first.getValue(PhonebookGroup.ORDER);
                        // Unparsable ORDER values count as 0. Example: "3" vs "x" gives 3 vs 0,
                        // and "x" vs "3" gives 0 vs 3.
                        int object1Order = 0;
                        int object2Order = 0;
                        try {
                            object1Order = Integer.parseInt(o1OrderValue);
                        } catch (Exception ex) {
                            Log.e(tag, "Error: " + ex);
                        }
                        try {
                            object2Order = Integer.parseInt(o2OrderValue);
                        } catch (Exception ex) {
                            Log.e(tag, "Error: " + ex);
                        }
                        // The comparison is numeric, so "9" sorts before "10", which string order
                        // would not give.
                        return Integer.compare(object1Order, object2Order);
                    }
                });
        // Refilling the same list instead of assigning a new one keeps the object returned by
        // getGroupedContacts current.
        groups.clear();
        groups.addAll(list);
    }

    private synchronized int addContact(PhonebookContact contact,
                                        CopyOnWriteArrayList<PhonebookContact> list) {
        // Counts the entries whose name sorts strictly before the new contact's, ignoring case,
        // and inserts there; this gives the right slot only if the list is already alphabetical.
        // Example: in [Anna, Carl], "bob" sorts after Anna only, so it goes to index 1. Equal
        // names are not counted, so a repeated name lands before its twin.
        int sortedIndex = 0;
        for (PhonebookContact c : list) {
            String objLabel = c.getDisplayName();
            String listContactLabel = contact.getDisplayName();
            // Entries with a null name on either side are not counted, so a contact without a name
            // goes to index 0.
            if (objLabel != null && listContactLabel != null) {
                if (listContactLabel.toLowerCase().compareTo(objLabel.toLowerCase()) > 0) {
                    ++sortedIndex;
                }
            }
        }
        list.add(sortedIndex, contact);
        return sortedIndex;
    }

}
