/*
 * Adds bulk insert and delete of a phonebook's contacts and groups to the generic provider, each
 * reporting success as a boolean.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.data.DataProvider;
import com.galvevik.vera.grid.phonebook.clients.Phonebook;

public interface PhonebookDataProvider extends DataProvider<Phonebook> {
    boolean insertContacts(Phonebook phonebook);
    boolean insertGroups(Phonebook phonebook);
    boolean deleteContacts(Phonebook phonebook);

    boolean deleteGroups(Phonebook phonebook);
}
