/*
 * Declares the contract for registering and unregistering Roster data clients, naming a default
 * client, and fetching a Roster either without naming a client or by client class, directly or
 * through an obtaining callback.
 */
package com.galvevik.vera.grid.roster.clients;

import com.galvevik.vera.grid.data.DataProviderObtainingCallback;

/**
 * Interface defines Roster data clients management functionality.
 *
 */
public interface RosterDataClientManagement {
    void register(RosterDataClient rosterDataClient) throws IllegalArgumentException;

    void unregister(RosterDataClient rosterDataClient) throws IllegalArgumentException;

    RosterDataClient getDefaultDataClient();

    Roster getData();

    Roster getData(Class dataClientClass);

    /**
     * Data obtained asynchronously
     */
    void getData(Class dataClientClass, DataProviderObtainingCallback<Roster> dataProviderObtainingCallback);
}
