/*
 * Loads, stores, updates and deletes the default phonebook. Each call except the no-argument
 * getter reports through a callback, while that getter returns the phonebook directly.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.phonebook.clients.PhonebookDefault;

public interface IPhonebookProvider {
    public PhonebookDefault getPhonebook();
    public void getPhonebook(PhonebookProviderCallback phonebookProviderCallback);
    public void insertPhonebook(PhonebookDefault phonebook, PhonebookProviderCallback phonebookProviderCallback);
    public void updatePhonebook(PhonebookDefault phonebook,  PhonebookProviderCallback phonebookProviderCallback);
    public void deletePhonebook(PhonebookProviderCallback phonebookProviderCallback);
}
