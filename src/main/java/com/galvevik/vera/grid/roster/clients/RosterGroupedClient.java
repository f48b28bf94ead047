/*
 * Serves a single RosterGrouped built from the roster held by RosterProvider.INSTANCE, and turns
 * the data-provider operations into changes on it. The full inserts build a new roster, attach
 * this client as its entity callback target, load groups, then users, then non-user extensions,
 * and only then set it ready, so the load sends no add notifications. The users and groups inserts
 * set ready before adding, so those additions do notify. Item updates go to the roster's groupData
 * before the superclass handles them.
 */
package com.galvevik.vera.grid.roster.clients;

import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.roster.RosterGroup;
import com.galvevik.vera.grid.roster.RosterProvider;
import com.galvevik.vera.grid.roster.RosterUser;

import java.util.Collection;

public class RosterGroupedClient extends RosterDataClient {

    /**
     * Null until an insert or noDiffImpl runs. A delete given null data sets it back to null.
     */
    private RosterGrouped roster;

    @Override
    public Roster obtain() {
        // May return null before the first insert.
        return roster;
    }

    @Override
    public void obtain(final DataProviderObtainingCallback<Roster> callback) {
        if (roster != null) {
            callback.onSuccess(roster);
        } else {
            callback.onError("No roster initialized.");
        }
    }

    @Override
    protected boolean updateImpl() {
        return true;
    }

    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        callback.onSuccess();
    }

    @Override
    protected synchronized void insertImpl(final Roster data, final DataProviderCallback callback) {
        // The data argument is not read; the content comes from RosterProvider.
        roster = new RosterGrouped();
        roster.attachEntityCallbacks(this);
        // Groups go in before users, since addUser only places a user into groups that are already
        // present.
        roster.addGroups(RosterProvider.INSTANCE.get().getGroups());
        roster.addUsers(RosterProvider.INSTANCE.get().getUsers());
        roster.addNonUserExtensions(RosterProvider.INSTANCE.get().getRosterNonUserExtension());

        // Set last so that none of the loading above triggers onGroupAdd or onUserAdd.
        roster.setReady(true);

        callback.onSuccess();
    }

    @Override
    protected synchronized boolean insertImpl(final Roster data) {
        roster = new RosterGrouped();
        roster.attachEntityCallbacks(this);
        roster.addGroups(RosterProvider.INSTANCE.get().getGroups());
        roster.addUsers(RosterProvider.INSTANCE.get().getUsers());
        roster.addNonUserExtensions(RosterProvider.INSTANCE.get().getRosterNonUserExtension());

        roster.setReady(true);
        return true;
    }

    @Override
    protected boolean insertUsersImpl(Roster data) {
        if (roster == null) {
            // A roster created here has no entity callbacks attached.
            roster = new RosterGrouped();
        }
        // Ready is set before adding, so each added user notifies listeners.
        roster.setReady(true);
        roster.addUsers(data.getUsers());

        return true;
    }

    @Override
    protected boolean insertGroupsImpl(Roster data) {
        if (roster == null) {
            roster = new RosterGrouped();
        }
        roster.setReady(true);
        roster.addGroups(data.getGroups());
        return true;
    }

    @Override
    protected synchronized boolean noDiffImpl() {
        // Rebuilds only when there is no roster or it has no groups. This path loads no non-user
        // extensions.
        if (roster == null || roster.getGroups().isEmpty()) {
            roster = new RosterGrouped();
            roster.attachEntityCallbacks(this);
            roster.addGroups(RosterProvider.INSTANCE.get().getGroups());
            roster.addUsers(RosterProvider.INSTANCE.get().getUsers());
            roster.setReady(true);
        }
        return true;
    }

    @Override
    protected boolean deleteUsersImpl(Roster data) {
        if (data == null || roster == null || roster.getUsers() == null) {
            return true;
        }
        // removeUser matches by the ID field, so the users in data need not be the same objects
        // held here.
        for (RosterUser user : data.getUsers()) {
            roster.removeUser(user);
        }
        roster.getUsers().removeAll(data.getUsers());
        return true;
    }

    @Override
    protected boolean deleteGroupsImpl(Roster data) {
        if (data == null || roster == null || roster.getGroups() == null) {
            return true;
        }
        roster.getGroups().removeAll(data.getGroups());
        for (RosterGroup group : data.getGroups()) {
            // contains compares with equals, while removeGroup removes only the very same group
            // object.
            if (roster.getGroups().contains(group)) {
                roster.removeGroup(group);
            }
        }
        return true;
    }

    @Override
    protected synchronized void deleteImpl(final Roster data, final DataProviderCallback callback) {
        if (data == null || roster == null) {
            // Null data, or no roster, discards the roster entirely.
            roster = null;
        } else {
            if (roster.getUsers() != null) {
                roster.getUsers().removeAll(data.getUsers());
            }
            if (roster.getGroups() != null) {
                roster.getGroups().removeAll(data.getGroups());
            }
            if (roster.getRosterNonUserExtension() != null) {
                // For a RosterGrouped this collection is the live field, so this removal changes
                // the roster.
                roster.getRosterNonUserExtension().removeAll(data.getRosterNonUserExtension());
            }
        }
        callback.onSuccess();
    }

    @Override
    protected synchronized boolean deleteImpl(final Roster data) {
        if (data == null || roster == null) {
            roster = null;
        } else {
            if (roster.getUsers() != null) {
                roster.getUsers().removeAll(data.getUsers());
            }
            if (roster.getGroups() != null) {
                roster.getGroups().removeAll(data.getGroups());
                for (RosterGroup group : data.getGroups()) {
                    if (roster.getGroups().contains(group)) {
                        roster.removeGroup(group);
                    }
                }
            }
            if (roster.getRosterNonUserExtension() != null) {
                roster.getRosterNonUserExtension().removeAll(data.getRosterNonUserExtension());
            }
        }
        return true;
    }

    @Override
    public Roster get() {
        return roster;
    }

    @Override
    public synchronized void onItemsUpdated(Collection<? extends PersistableModel> items) {
        // roster must already be set, because it is dereferenced with no null check. Groups are
        // reconciled before the superclass passes the update on.
        roster.groupData(items);
        super.onItemsUpdated(items);
    }
}
