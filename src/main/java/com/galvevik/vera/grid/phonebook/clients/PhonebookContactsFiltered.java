/*
 * Holds a flat, deduplicated set of contacts with no groups and serves as the source for text
 * search. Adding or removing a contact fires the inherited notifications only when the set
 * actually changes. search merges these contacts with the device-local contacts from
 * LocalContactsProvider, filters them through validate and sorts the matches by display name.
 * Every group operation throws UnsupportedOperationException.
 */
package com.galvevik.vera.grid.phonebook.clients;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;
import com.galvevik.vera.grid.phonebook.SerchablePhonebookContacts;
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Phonebook which contains and operates on contacts only. Contacts in this
 * phonebook are kept in a set, so each contact is held once. Main
 * purpose of this phonebook variety to be contact search base.
 */
public class PhonebookContactsFiltered extends Phonebook implements
		SerchablePhonebookContacts {

	/**
	 * Phonebook contacts collections. 
	 */
	private final CopyOnWriteArraySet<PhonebookContact> contacts = new CopyOnWriteArraySet<PhonebookContact>();

	private final String tag = "PhonebookContactsFiltered";
	
	public PhonebookContactsFiltered() {
		Log.v(tag, "Initialized");
	}
	
	/**
	 * Get all contacts as list. Note that nothing will be added to the
	 * original contacts collection wile any action with returned list.
	 * 
	 * @return contacts list copy. Returned list could be invalidated
	 * after any action with original contacts collection. May be empty.
	 */
	public List<PhonebookContact> getAllContacts() {
		return new LinkedList<PhonebookContact>(contacts);
	}

	@Override
	public Collection<PhonebookContact> getContacts() {
		// Returns the live set, not a copy. Removing from it directly changes this phonebook
		// without firing onContactRemove or notifying subscribers.
		return contacts;
	}

	@Override
	public void addContacts(Collection<PhonebookContact> contactsList)
			throws IllegalArgumentException, IllegalStateException {
		// Each contact goes through addContact, so contacts already present are skipped silently.
		// Subscribers receive one onContactAdd per newly added contact.
		for (PhonebookContact contact : contactsList) {
			addContact(contact);
		}
	}
	
	@Override
	public void addContact(PhonebookContact contact)
			throws IllegalArgumentException, IllegalStateException {
		if (contacts.add(contact)) {
			onContactAdd(contact);
		}
	}

	@Override
	public void removeContact(PhonebookContact contact)
			throws IllegalArgumentException, IllegalStateException {
		if (contacts.remove(contact)) {
			onContactRemove(contact);
		}
	}

	@Override
	public void afterContactAdd(PhonebookGroup group, PhonebookContact contact)
			throws UnsupportedOperationException {
		// Reached from the inherited final onContactAdd(group, contact, position) after the
		// subscribers have been notified, so that call notifies first and then throws.
		dieByGroupCause();
	}
	
	@Override
	public void afterContactAdd(PhonebookContact contact) {
	}
	
	@Override
	public void afterContactRemove(PhonebookContact contact) {
	}

	@Override
	public void afterContactRemove(PhonebookGroup group,
			PhonebookContact contact) {
	}

	@Override
	public void addGroup(PhonebookGroup group)
			throws UnsupportedOperationException {
		dieByGroupCause();
	}

	@Override
	public void removeGroup(PhonebookGroup group)
			throws UnsupportedOperationException {
		dieByGroupCause();
	}

	@Override
	public void afterGroupAdd(PhonebookGroup group)
			throws UnsupportedOperationException {
		dieByGroupCause();
	}

	@Override
	public void afterGroupRemove(PhonebookGroup group)
			throws UnsupportedOperationException {
		dieByGroupCause();
	}

	@Override
	public Collection<PhonebookGroup> getGroups()
			throws UnsupportedOperationException {
		dieByGroupCause();
		// Never reached because dieByGroupCause always throws; it only satisfies the return type.
		return null;
	}

	@Override
	public void addGroups(Collection<PhonebookGroup> groupList)
			throws UnsupportedOperationException {
		dieByGroupCause();
	}

	private void dieByGroupCause() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Only contacts collection supported by this client.");
	}

	@Override
	public List<PhonebookContact> search(Object... contraints) throws IllegalStateException,
			IllegalArgumentException {
		// Working list of candidates. It is a LinkedList, so a local contact equal to one already
		// in the set appears twice rather than being merged.
		LinkedList<PhonebookContact> tmp = new LinkedList<PhonebookContact>(contacts);
		LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
		// Missing or empty local contacts only produce a log line; the search still runs over this
		// phonebook's own contacts.
		if (localContactsProvider != null) {
			List<PhonebookContact> localContacts = localContactsProvider.getAsPhonebookContacts();
			if (localContacts.isEmpty()) {
				Log.w(tag, "No local contacts");
			} else {
				Log.w(tag, "Local contacts count: " + localContacts.size());
				tmp.addAll(localContacts);
			}
		} else {
			Log.w(tag, "Local contacts provider is null");
		}
		// With no constraint, or with an empty filter string, all candidates are returned
		// unfiltered and unsorted. Only a non-empty filter triggers validation and sorting.
		if (contraints != null && contraints.length > 0) {
			if (contraints.length > 1) {
				// Currently we support only 1 argument for this search method.
				throw new IllegalArgumentException(
						"Only 1 argument acceptable");
			}
			Object arg = contraints[0];
			if (!(arg instanceof String)) {
				throw new IllegalArgumentException(
						"Only String type argument acceptable");
			}
			String filter = (String) arg;
			if (!filter.toLowerCase().isEmpty()) {
				LinkedList<PhonebookContact> results = new LinkedList<PhonebookContact>();
				for (PhonebookContact candidate : tmp) {
					if (validate(candidate, contraints)) {
						results.add(candidate);
					}
				}
				sortContacts(results);
				return results;
			}
		}
		return new LinkedList<PhonebookContact>(tmp);
	}

	/**
	 * Sort contacts in contacts list by display name, in place.
	 * @param contacts Contacts lists.
	 */
	private synchronized void sortContacts(Collection<PhonebookContact> contacts) {
		// Sorts a copy and writes it back, so the caller's collection ends up reordered while
		// remaining the same list object.
		ArrayList<PhonebookContact> list = new ArrayList<PhonebookContact>(contacts);
		Collections.sort(list, new Comparator<PhonebookContact>() {
			@Override
			public int compare(PhonebookContact lhs, PhonebookContact rhs) {
		        // A null entry aborts the sort with IllegalArgumentException. Names are compared
		        // after lowercasing, so 'alice' sorts before 'Bob', whereas a raw comparison would
		        // put 'Bob' first because uppercase letters sort lower.
		        if (lhs == null || rhs == null) {
		            throw new IllegalArgumentException(
		                    "Can't compare null [1]");
		        }
		        return lhs.getDisplayName().toLowerCase()
		                .compareTo(rhs.getDisplayName().toLowerCase());
			}
		});
		contacts.clear();
		contacts.addAll(list);
	}
	
	@Override
	public boolean validate(PhonebookContact candidate, Object... params) {
		// params[0] must be a String. search checks this before calling, but a direct caller
		// passing anything else gets a ClassCastException.
		String name = ((String) params[0]).toLowerCase();
		String firstName = candidate.getData(PhonebookContact.DATA_FIRST_NAME);
		String lastName = candidate.getData(PhonebookContact.DATA_LAST_NAME);
		String phone = candidate.getData(PhonebookContact.DATA_NUMBERS);
		String company = candidate.getData(PhonebookContact.DATA_COMPANY_NAME);
		boolean containsPhone = false;
		// The phone field is checked only when the filter contains a digit or one of . * + ? ^ $ {
		// } ( ) |. For example, filter '55' tests the numbers, while 'ann' tests only names and
		// company. The phone text is matched as stored, without lowercasing.
		if (phone != null && name.matches("(.*)[0-9.*+?^${}()|](.*)")) {
			containsPhone = phone.contains(name);
		}
		// A match is a case-insensitive substring test on first name, last name or company, plus
		// the phone result above. For example, filter 'Sm' becomes 'sm' and matches last name
		// 'Smith'; empty or null fields never match.
		return (!TextUtils.isEmpty(firstName) && firstName.toLowerCase().contains(name)) ||
			   (!TextUtils.isEmpty(lastName) && lastName.toLowerCase().contains(name)) ||
			   (!TextUtils.isEmpty(company) && company.toLowerCase().contains(name)) ||
			   containsPhone;
	}
}
