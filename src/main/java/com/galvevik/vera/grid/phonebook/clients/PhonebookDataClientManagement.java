package com.galvevik.vera.grid.phonebook.clients;

/**
 * Registry of phonebook clients. register and unregister declare IllegalArgumentException for a
 * client they reject.
 */
public interface PhonebookDataClientManagement {

    /**
     * Get data
     *
     * @return - data immediately
     */
    Phonebook getData();

    /**
     * Get default client to operate with phonebook
     * @return - default client
     */
    PhonebookDataClient getDefaultDataClient();

    /**
     * Register new phonebook client
     */
    void register(PhonebookDataClient dataClient) throws IllegalArgumentException;

    /**
     * Unregister phonebook client
     */
    void unregister(PhonebookDataClient dataClient) throws IllegalArgumentException;

}
