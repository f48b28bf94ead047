package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.search.Searchable;

/**
 * Marks an entity whose underlying data set supports and implements full text
 * phonebook contact search.
 * 
 */
public interface SerchablePhonebookContacts extends
		Searchable<PhonebookContact> {

}
