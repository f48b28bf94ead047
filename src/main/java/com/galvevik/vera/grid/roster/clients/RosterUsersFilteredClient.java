/*
 * Keeps one roster for this client. Each inserted roster is rebuilt as a RosterUsersFiltered from
 * its users, and deletes trim that roster. Writes run under the instance lock and publish through
 * a volatile field, so get, obtain and the callback form read without locking. Those reads can see
 * null before the first insert or after a full delete. Updates and the users-only or groups-only
 * hooks change nothing.
 */
package com.galvevik.vera.grid.roster.clients;

import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;

public class RosterUsersFilteredClient extends RosterDataClient {

    private volatile Roster roster;

    @Override
    public Roster get() {
        return roster;
    }

    @Override
    public Roster obtain() {
        return roster;
    }

    @Override
    public void obtain(DataProviderObtainingCallback<Roster> callback) {
        // Reads the field once, so the null check and the value passed on are the same roster even
        // if another thread swaps it meanwhile.
        Roster current = roster;
        if(current != null)
            callback.onSuccess(current);
        else
            callback.onError("No roster initialized.");

    }

    @Override
    protected synchronized void insertImpl(Roster roster, DataProviderCallback callback) {
        // Only the users of the incoming roster are copied here, not its groups. The new roster is
        // filled before it is assigned, so readers never see a partly built one.
        Roster filtered = new RosterUsersFiltered();
        filtered.attachEntityCallbacks(this);
        filtered.addUsers(roster.getUsers());
        this.roster = filtered;
        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(Roster event) {
        synchronized(this) {
            Roster filtered = new RosterUsersFiltered();
            filtered.attachEntityCallbacks(this);
            filtered.addUsers(event.getUsers());
            this.roster = filtered;
        }

        return true;
    }

    @Override
    protected synchronized void updateImpl(DataProviderCallback callback) {
        callback.onSuccess();
    }

    @Override
    protected boolean updateImpl() {
        synchronized (this) {

        }
        return true;
    }

    @Override
    protected boolean noDiffImpl() {
        synchronized(this) {

        }

        return true;
    }

    @Override
    protected synchronized void deleteImpl(Roster roster, DataProviderCallback callback) {
        // A null argument or an empty client clears the roster completely instead of removing
        // matching entries.
        if(roster == null || this.roster == null) {
            this.roster = null;
            callback.onSuccess();
            return;
        }

        if(this.roster.getUsers() != null)
            this.roster.getUsers().removeAll(roster.getUsers());

        if(this.roster.getGroups() != null)
            this.roster.getGroups().removeAll(roster.getGroups());

        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(Roster event) {
        synchronized (this) {

            if (event == null || this.roster == null) {
                this.roster = null;
            } else {

                if (this.roster.getUsers() != null)
                    this.roster.getUsers().removeAll(event.getUsers());

                if (this.roster.getGroups() != null)
                    this.roster.getGroups().removeAll(event.getGroups());
            }
        }


        return true;
    }

    @Override
    protected boolean deleteGroupsImpl(Roster event) {
        return false;
    }

    @Override
    protected boolean deleteUsersImpl(Roster event) {
        return false;
    }

    @Override
    protected boolean insertGroupsImpl(Roster event) {
        return false;
    }

    @Override
    protected boolean insertUsersImpl(Roster event) {
        return false;
    }
}
