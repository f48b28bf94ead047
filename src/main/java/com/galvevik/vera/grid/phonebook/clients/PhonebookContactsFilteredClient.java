/*
 * Keeps a contacts-only copy of whatever phonebook is inserted, rebuilding it as a fresh
 * PhonebookContactsFiltered on each insert. Reads return that copy, or null before the first
 * insert. Update and noDiff succeed without doing anything, while contact-only and group-only
 * inserts and deletes return false. A whole-phonebook delete either clears the copy or removes the
 * given contacts from it.
 */
package com.galvevik.vera.grid.phonebook.clients;

import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;

/**
 * filtered phonebook client.
 * keeps a contacts-only copy of the inserted phonebook. Contact and group
 * insert or delete operations are not supported and report failure.
 */
public class PhonebookContactsFilteredClient extends PhonebookDataClient {

	/**
	 * Null until the first insert, and again after a delete with null data.
	 */
	private Phonebook phonebook;
	
	@Override
	public Phonebook get() {
		return phonebook;
	}

	@Override
	public void obtain(DataProviderObtainingCallback<Phonebook> callback) {
		// The asynchronous form reports an error instead of delivering null when nothing has been
		// inserted.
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
	protected void insertImpl(Phonebook data, DataProviderCallback callback) {
		// Each insert discards the previous copy. Entity callbacks are attached before contacts
		// are added, so the client's subscribers receive onContactAdd for every contact copied in.
		PhonebookContactsFiltered filtered = new PhonebookContactsFiltered();
		phonebook = filtered;
		filtered.attachEntityCallbacks(this);
		filtered.addContacts(data.getContacts());
		callback.onSuccess();
	}

	@Override
	protected boolean insertImpl(Phonebook data) {
		PhonebookContactsFiltered filtered = new PhonebookContactsFiltered();
		phonebook = filtered;
		filtered.attachEntityCallbacks(this);
		filtered.addContacts(data.getContacts());
		return true;
	}

	@Override
	protected void updateImpl(DataProviderCallback callback) {
		callback.onSuccess();
	}

	@Override
	protected boolean updateImpl() {
		return true;
	}

	@Override
	protected boolean insertContactsImpl(Phonebook data) {
		return false;
	}

	@Override
	protected boolean insertGroupsImpl(Phonebook data) {
		return false;
	}

	@Override
	protected void deleteImpl(Phonebook data, DataProviderCallback callback) {
		// Null data, or no copy yet, clears the copy. Otherwise the given contacts are removed
		// straight from the live set, so no removal notifications are fired.
		if (data == null || phonebook == null) {
			phonebook = null;
		}
		else {
			if (phonebook.getContacts() != null) {
				phonebook.getContacts().removeAll(data.getContacts());
			}
			if (phonebook.getGroups() != null) {
				phonebook.getGroups().removeAll(data.getGroups());
			}
		}
		callback.onSuccess();
	}

	@Override
	protected boolean deleteImpl(Phonebook data) {
		if (data == null || phonebook == null) {
			phonebook = null;
		} else {
			if (phonebook.getContacts() != null) {
				phonebook.getContacts().removeAll(data.getContacts());
			}
			if (phonebook.getGroups() != null) {
				phonebook.getGroups().removeAll(data.getGroups());
			}
		}
		return true;
	}

	@Override
	protected boolean deleteContactsImpl(Phonebook data) {
		return false;
	}

	@Override
	protected boolean deleteGroupsImpl(Phonebook data) {
		return false;
	}

	@Override
	protected boolean noDiffImpl() {
		return true;
	}

}
