/*
 * Base for phonebook data sets that broadcast entity changes. Each on* notification first goes to
 * every subscribed PhonebookEntityCallback and then to the matching after* hook that a subclass
 * implements. Subclasses supply storage through the abstract contact and group accessors and call
 * the on* methods when their contents change. The subscriber collection starts as a private set
 * but can be swapped for a data client's collection, after which the subscribers are shared with
 * that client.
 */
package com.galvevik.vera.grid.phonebook.clients;

import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class Phonebook implements PhonebookEntityCallback {

	/**
	 * Set-backed, so subscribing the same callback twice keeps one entry and it is notified once
	 * per event. While this initial set is in use, copy-on-write iteration lets a callback
	 * unsubscribe during a notification without breaking the loop.
	 */
	private Collection<PhonebookEntityCallback> entityCallbacks = new CopyOnWriteArraySet<PhonebookEntityCallback>();
	
	public void attachEntityCallbacks(PhonebookDataClient client) {
		// Replaces the collection reference rather than copying into it. Callbacks subscribed
		// earlier are not carried over, and later subscribe and unsubscribe calls modify the
		// client's collection.
		entityCallbacks = client.getPhonebookEntityCallbacks();
	}
	
	public void subscribe(PhonebookEntityCallback callback) {
		entityCallbacks.add(callback);
	}
	
	public void unsubscribe(PhonebookEntityCallback callback) {
		entityCallbacks.remove(callback);
	}
	
	@Override
	public final void onContactAdd(PhonebookGroup group,
			PhonebookContact contact, int position) {
		// Subscribers hear about the change before the subclass hook runs. If a subscriber throws,
		// the remaining subscribers and the hook are skipped.
		for (PhonebookEntityCallback callback : entityCallbacks) {
			callback.onContactAdd(group, contact, position);
		}
		afterContactAdd(group, contact);
	}

	@Override
	public final void onContactRemove(PhonebookGroup group,
			PhonebookContact contact, int position) {
		for (PhonebookEntityCallback callback : entityCallbacks) {
			callback.onContactRemove(group, contact, position);
		}
		afterContactRemove(group, contact);
	}
	
	/**
	 * Unlike the group and positional variants, the single-contact notifications are not final, so
	 * a subclass may override them.
	 */
	@Override
	public void onContactAdd(PhonebookContact contact) {
		for (PhonebookEntityCallback callback : entityCallbacks) {
			callback.onContactAdd(contact);
		}
		afterContactAdd(contact);
	}

	@Override
	public void onContactRemove(PhonebookContact contact) {
		for (PhonebookEntityCallback callback : entityCallbacks) {
			callback.onContactRemove(contact);
		}
		afterContactRemove(contact);
	}

	@Override
	public final void onGroupAdd(PhonebookGroup group) {
		for (PhonebookEntityCallback callback : entityCallbacks) {
			callback.onGroupAdd(group);
		}
		afterGroupAdd(group);
	}

	@Override
	public final void onGroupRemove(PhonebookGroup group, int position) {
		for (PhonebookEntityCallback callback : entityCallbacks) {
			callback.onGroupRemove(group, position);
		}
		afterGroupRemove(group);
	}

	public abstract void afterContactRemove(PhonebookGroup group,
			PhonebookContact contact);

	public abstract void afterContactRemove(PhonebookContact contact);
	
	public abstract void afterContactAdd(PhonebookContact contact);

	public abstract void afterContactAdd(PhonebookGroup group,
			PhonebookContact contact);

	public abstract void afterGroupAdd(PhonebookGroup group);

	public abstract void afterGroupRemove(PhonebookGroup group);

	public abstract Collection<PhonebookContact> getContacts();

	public abstract void addContact(PhonebookContact contact)
			throws IllegalArgumentException, IllegalStateException;

	public abstract void addContacts(Collection<PhonebookContact> list)
			throws IllegalArgumentException, IllegalStateException;

	public abstract void removeContact(PhonebookContact contact)
			throws IllegalArgumentException, IllegalStateException;

	public abstract Collection<PhonebookGroup> getGroups();

	public abstract void addGroup(PhonebookGroup group)
			throws IllegalArgumentException, IllegalStateException;

	public abstract void addGroups(Collection<PhonebookGroup> list)
			throws IllegalArgumentException, IllegalStateException;

	public abstract void removeGroup(PhonebookGroup group)
			throws IllegalArgumentException, IllegalStateException;
}
