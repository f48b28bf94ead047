package com.galvevik.vera.grid.phonebook.clients;

import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;

/**
 * Listener for per-item phonebook changes. In PhonebookDefault, onGroupRemove gets the index held
 * before removal, -1 if the group was absent, and remove events fire even when nothing was
 * removed.
 */
public interface PhonebookEntityCallback {

    /**
     * Detects, that contact was added (without group - GENERIC)
     *
     * @param contact - contact, that was added
     */
    void onContactAdd(PhonebookContact contact);

    /**
     * Detects, that contact was added to the group
     *
     * @param group - group, where contact was added
     * @param contact - contact
     * @param groupIndex - index
     */
    void onContactAdd(PhonebookGroup group, PhonebookContact contact, int groupIndex);

    /**
     * Detects, that contact was removed (without group - GENERIC)
     *
     * @param contact - contact, that was removed
     */
    void onContactRemove(PhonebookContact contact);

    /**
     * Detects, that contact was removed from the group
     *
     * @param group - group, where contact was removed
     * @param contact - contact
     * @param groupIndex - index
     */
    void onContactRemove(PhonebookGroup group, PhonebookContact contact, int groupIndex);

    /**
     * Detects, that group was added to phonebook
     *
     * @param group - group
     */
    void onGroupAdd(PhonebookGroup group);

    /**
     * Detects, that group with specific index was removed from phonebook
     *
     * @param group - group
     * @param groupIndex - group index
     */
    void onGroupRemove(PhonebookGroup group, int groupIndex);

}
