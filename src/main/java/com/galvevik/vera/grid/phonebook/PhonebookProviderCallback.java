package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.phonebook.clients.PhonebookDefault;

/**
 * This callback implementation responds to phonebook manager callbacks on various
 * operations with phonebook. 
 */
public interface PhonebookProviderCallback {

	/**
	 * Called when phonebook changed or added. Phonebook will be given with
	 * method parameter.
	 * 
	 * @param data
	 *            phonebook variable
	 */
	void onSuccess(PhonebookDefault data);

	/**
	 * Called when operation exception occurred.
	 */
	void onError();

}
