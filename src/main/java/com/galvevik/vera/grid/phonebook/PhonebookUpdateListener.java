/*
 * Callback interface with one no-argument notification for phonebook updates.
 */
package com.galvevik.vera.grid.phonebook;

public interface PhonebookUpdateListener {

	void onPhonebookListener();

}
