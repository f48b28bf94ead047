/*
 * Keeps a roster of groups, users and non-user extensions in the filesystem store of DataManager
 * and mirrors it in an in-memory cache, mRoster. Inserts and deletes of given entities write to
 * the store first and touch the cache only when every store call returns as many rows as it was
 * given. Callback variants run their work as a task on mExecutor and report through the callback,
 * while the other variants run on the caller's thread and return the outcome. getRosterLazy fills
 * the cache from the three stores; obtain and updateImpl go through it, while get returns whatever
 * is cached, possibly null.
 */
package com.galvevik.vera.grid.roster.clients;

import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.roster.RosterGroup;
import com.galvevik.vera.grid.roster.RosterNonUserExtension;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public final class RosterDefaultClient extends RosterDataClient{

    /**
     * Executor that every callback variant posts its work to, so those calls return before the
     * store is touched.
     */
    private final Executor mExecutor;
    /**
     * Cached roster: null until the first load or after a full delete, and rebuilt by
     * getRosterLazy whenever it is null or holds no groups.
     */
    private Roster mRoster;

    public RosterDefaultClient() {
        mExecutor = TaskExecutor.getNewInstance(1);
    }

    @Override
    protected void insertImpl(final Roster data, final DataProviderCallback callback) {
        // The whole insert, including the cache update and the callback, runs inside the executor
        // task rather than on the caller's thread.
        mExecutor.execute(() -> {
            Collection<RosterGroup> groups =  data.getGroups();
            Collection<RosterUser> users = data.getUsers();
            Collection<RosterNonUserExtension> rosterNonUserExtensions = data.getRosterNonUserExtension();
            // every insert runs, even when an earlier one failed
            boolean groupsInserted = DataManager.FILESYSTEM.insert(groups) == groups.size();
            boolean usersInserted = DataManager.FILESYSTEM.insert(users) == users.size();
            boolean extensionsInserted = DataManager.FILESYSTEM.insert(rosterNonUserExtensions) == rosterNonUserExtensions.size();
            // Example: 4 groups with insert returning 3 makes groupsInserted false, so the cache
            // is left alone and onError is reported even though 3 groups and all users may already
            // be stored.
            boolean success = groupsInserted && usersInserted && extensionsInserted;
            if(success){
                // An insert before any load reads the store first, which already holds the
                // inserted rows, so the cache keeps the stored entries and its entity callbacks.
                if(mRoster == null)
                    getRosterLazy();
                mRoster.addGroups(groups);
                mRoster.addUsers(users);
                mRoster.addNonUserExtensions(rosterNonUserExtensions);
                if(callback != null) callback.onSuccess();
            } else {
                if(callback != null) callback.onError("Failed to insert data.");
            }
        });
    }


    @Override
    protected boolean insertImpl(Roster data) {
        Collection<RosterGroup> groups =  data.getGroups();
        Collection<RosterUser> users = data.getUsers();
        Collection<RosterNonUserExtension> rosterNonUserExtensions = data.getRosterNonUserExtension();
        boolean groupsInserted = DataManager.FILESYSTEM.insert(groups) == groups.size();
        boolean usersInserted = DataManager.FILESYSTEM.insert(users) == users.size();
        boolean extensionsInserted = DataManager.FILESYSTEM.insert(rosterNonUserExtensions) == rosterNonUserExtensions.size();
        boolean success = groupsInserted && usersInserted && extensionsInserted;
        if(success){
            if(mRoster == null)
                getRosterLazy();
            mRoster.addGroups(groups);
            mRoster.addUsers(users);
            mRoster.addNonUserExtensions(rosterNonUserExtensions);
        }
        return success;
    }


    @Override
    protected boolean insertUsersImpl(Roster data) {
        Collection<RosterUser> users = data.getUsers();
        boolean success = (DataManager.FILESYSTEM.insert(users) == users.size());
        // A cache that was never loaded stays null here; the first getRosterLazy then reads these
        // users from the store.
        if(success && mRoster != null){
            mRoster.addUsers(users);
        }
        return success;
    }


    @Override
    protected boolean insertGroupsImpl(Roster data) {
        Collection<RosterGroup> groups =  data.getGroups();
        boolean success = (DataManager.FILESYSTEM.insert(groups) == groups.size());
        // As with users, only an already loaded cache receives the new groups.
        if(success && mRoster != null){
            mRoster.addGroups(groups);
        }
        return success;
    }


    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        mExecutor.execute(() -> {
            // Writes the cached roster back, loading it first if needed, so edits made on cached
            // entities reach the store.
            Roster roster = getRosterLazy();
            Collection<RosterGroup> groups =  roster.getGroups();
            Collection<RosterUser> users = roster.getUsers();
            Collection<RosterNonUserExtension> rosterNonUserExtensions = roster.getRosterNonUserExtension();
            boolean groupsUpdated = DataManager.FILESYSTEM.update(groups) == groups.size();
            boolean usersUpdated = DataManager.FILESYSTEM.update(users) == users.size();
            boolean extensionsUpdated = DataManager.FILESYSTEM.update(rosterNonUserExtensions) == rosterNonUserExtensions.size();
            boolean success = groupsUpdated && usersUpdated && extensionsUpdated;
            if(success){
                if(callback != null) callback.onSuccess();
            } else {
                if(callback != null) callback.onError("Failed to update data.");
            }
        });
    }

    @Override
    protected boolean updateImpl() {
        Roster roster = getRosterLazy();
        Collection<RosterGroup> groups = roster.getGroups();
        Collection<RosterUser> users = roster.getUsers();
        Collection<RosterNonUserExtension> rosterNonUserExtensions = roster.getRosterNonUserExtension();
        int numberOfUpdatedGroups = DataManager.FILESYSTEM.update(groups);
        boolean groupSuccess = (numberOfUpdatedGroups == groups.size());
        int numberOfUpdatedUsers = DataManager.FILESYSTEM.update(users);
        boolean userSuccess = (numberOfUpdatedUsers == users.size());
        int numberOfUpdatedExtensions = DataManager.FILESYSTEM.update(rosterNonUserExtensions);
        boolean extensionsSuccess = (numberOfUpdatedExtensions == rosterNonUserExtensions.size());
        boolean success = groupSuccess && userSuccess && extensionsSuccess;
        // Example: 3 cached groups with update returning 2 sets groupSuccess false, and the
        // message lists 3 to update and 2 updated next to the user and extension counts.
        if(!groupSuccess || !userSuccess || !extensionsSuccess){
            String errorMessage =  "\nRosterDefaultClient: Couldn't update db:" +
                "\nNumber of groups to updated: " + groups.size() +
                "\nNumber of updated groups: " + numberOfUpdatedGroups +
                "\nNumber of users to updated: " + users.size() +
                "\nNumber of updated users: " + numberOfUpdatedUsers +
                "\nNumber of extensions to update: " + rosterNonUserExtensions.size() +
                "\nNumber of updated extensions: " + numberOfUpdatedExtensions;
            // The mismatch is logged as a non-fatal IllegalStateException, not thrown; the caller
            // only sees the false result.
            LogNonFatalsHelper.log(RosterDefaultClient.class,"updateImpl", new IllegalStateException(errorMessage));
        }
        return success;
    }

    @Override
    protected boolean deleteUsersImpl(Roster data) {
        // The copy gives a fixed list to delete and iterate, so removeUser on the cache cannot
        // change the sequence being walked even when data is the cached roster.
        List<RosterUser> userToDelete = new LinkedList<>(data.getUsers());
        boolean success = DataManager.FILESYSTEM.delete(userToDelete) == userToDelete.size();
        // Only a loaded cache is trimmed; an unloaded one will be read from the store, which no
        // longer has these users.
        if(success && mRoster != null){
            for(RosterUser rosterUser : userToDelete)
                mRoster.removeUser(rosterUser);
        }
        return success;
    }


    @Override
    protected boolean deleteGroupsImpl(Roster data) {
        List<RosterGroup> groupsToDelete = new LinkedList<>(data.getGroups());
        boolean success = DataManager.FILESYSTEM.delete(groupsToDelete) == groupsToDelete.size();
        if(success && mRoster != null){
            for(RosterGroup rosterGroup : groupsToDelete)
                mRoster.removeGroup(rosterGroup);
        }
        return success;
    }


    @Override
    protected void deleteImpl(final Roster data, final DataProviderCallback callback) {
        mExecutor.execute(() -> {
            // A null roster means delete everything: the three stores are nuked, the cache is
            // dropped and success is reported without any count check.
            if(data == null){
                DataManager.FILESYSTEM.nuke(RosterUser.ROSTER_USER_DB_NAME);
                DataManager.FILESYSTEM.nuke(RosterGroup.ROSTER_GROUP_DB_NAME);
                DataManager.FILESYSTEM.nuke(RosterNonUserExtension.ROSTER_NON_USER_EXTENSION_DB_NAME);
                mRoster = null;
                if(callback != null) {
                    callback.onSuccess();
                }
                return;
            }
            List<RosterUser> userToDelete = new LinkedList<>(data.getUsers());
            List<RosterGroup> groupsToDelete = new LinkedList<>(data.getGroups());
            List<RosterNonUserExtension> rosterNonUserExtensionsToDelete = new LinkedList<>(data.getRosterNonUserExtension());
            // Groups, users and extensions are deleted in that order, and all three deletes run
            // even if one falls short.
            boolean groupsDeleted = DataManager.FILESYSTEM.delete(groupsToDelete) == groupsToDelete.size();
            boolean usersDeleted = DataManager.FILESYSTEM.delete(userToDelete) == userToDelete.size();
            boolean extensionsDeleted = DataManager.FILESYSTEM.delete(rosterNonUserExtensionsToDelete) == rosterNonUserExtensionsToDelete.size();
            boolean success = groupsDeleted && usersDeleted && extensionsDeleted;
            if(success){
                // A cache that was never loaded becomes an empty RosterDefault without entity
                // callbacks; since it has no groups, the next getRosterLazy discards it and
                // reloads from the store.
                if(mRoster == null)
                    mRoster = new RosterDefault();
                for(RosterGroup rosterGroup : groupsToDelete)
                    mRoster.removeGroup(rosterGroup);
                for(RosterUser rosterUser : userToDelete)
                    mRoster.removeUser(rosterUser);
                for(RosterNonUserExtension rosterNonUserExtension : rosterNonUserExtensionsToDelete)
                    mRoster.removeNonUserExtensions(rosterNonUserExtension);
                if(callback != null) callback.onSuccess();
            } else {
                if(callback != null) callback.onError("Couldn't delete data.");
            }
        });
    }

    @Override
    protected boolean deleteImpl(Roster data) {
        // Same full wipe as the callback form, returning true unconditionally.
        if(data == null){
            DataManager.FILESYSTEM.nuke(RosterUser.ROSTER_USER_DB_NAME);
            DataManager.FILESYSTEM.nuke(RosterGroup.ROSTER_GROUP_DB_NAME);
            DataManager.FILESYSTEM.nuke(RosterNonUserExtension.ROSTER_NON_USER_EXTENSION_DB_NAME);
            mRoster = null;
            return true;
        }
        List<RosterUser> userToDelete = new LinkedList<>(data.getUsers());
        List<RosterGroup> groupsToDelete = new LinkedList<>(data.getGroups());
        List<RosterNonUserExtension> rosterNonUserExtensionsToDelete = new LinkedList<>(data.getRosterNonUserExtension());
        boolean groupsDeleted = DataManager.FILESYSTEM.delete(groupsToDelete) == groupsToDelete.size();
        boolean usersDeleted = DataManager.FILESYSTEM.delete(userToDelete) == userToDelete.size();
        boolean extensionsDeleted = DataManager.FILESYSTEM.delete(rosterNonUserExtensionsToDelete) == rosterNonUserExtensionsToDelete.size();
        boolean success = groupsDeleted && usersDeleted && extensionsDeleted;
        if(success){
            // Same empty placeholder as the callback form, later replaced by a store load.
            if(mRoster == null)
                mRoster = new RosterDefault();
            for(RosterGroup rosterGroup : groupsToDelete)
                mRoster.removeGroup(rosterGroup);
            for(RosterUser rosterUser : userToDelete)
                mRoster.removeUser(rosterUser);
            for (RosterNonUserExtension rosterNonUserExtension : rosterNonUserExtensionsToDelete)
                mRoster.removeNonUserExtensions(rosterNonUserExtension);
        }
        return success;
    }

    @Override
    public Roster obtain() {
       // Loads from the store on demand, so the result is never the null that get can return.
       return getRosterLazy();
    }

    @Override
    public void obtain(final DataProviderObtainingCallback<Roster> callback) {
        // The roster is loaded inside the executor task; a null callback still triggers the load,
        // which fills the cache.
        mExecutor.execute(() -> {
            Roster roster = getRosterLazy();
            if(callback != null)
                callback.onSuccess(roster);
        });
    }

    @Override
    public Roster get() {
        // Returns the cache as is without loading, so it is null before the first load or after a
        // full delete.
        return mRoster;
    }

    /**
     * Synchronized on this client, so loads never run in parallel; a second caller waiting here
     * finds the filled cache and skips the reload unless it holds no groups.
     */
    private synchronized Roster getRosterLazy(){
        // Because of the empty-groups test, a roster with no stored groups is reread from all
        // three stores on every call, and its in-memory contents are replaced by what the store
        // holds.
        if(mRoster == null || mRoster.getGroups().isEmpty()){
            List<RosterUser> tempUsers = new LinkedList<>();
            List<RosterGroup> tempGroups = new LinkedList<>();
            List<RosterNonUserExtension> tempNonUserExtensions = new LinkedList<>();
            Collection<GridEntityDTO> selectedUsers = DataManager.FILESYSTEM.select(RosterUser.ROSTER_USER_DB_NAME);
            Collection<GridEntityDTO> selectedGroups = DataManager.FILESYSTEM.select(RosterGroup.ROSTER_GROUP_DB_NAME);
            Collection<GridEntityDTO> selectedExtensions = DataManager.FILESYSTEM.select(RosterNonUserExtension.ROSTER_NON_USER_EXTENSION_DB_NAME);
            // Each stored DTO becomes a fresh entity through populateWithData, so the cache never
            // shares objects with an earlier load.
            for (GridEntityDTO selectedUser : selectedUsers){
                RosterUser rosterUser = new RosterUser();
                rosterUser.populateWithData(selectedUser);
                tempUsers.add(rosterUser);
            }
            for(GridEntityDTO selectedGroup : selectedGroups) {
                RosterGroup rosterGroup = new RosterGroup();
                rosterGroup.populateWithData(selectedGroup);
                tempGroups.add(rosterGroup);
            }
            for(GridEntityDTO selectedExtension : selectedExtensions) {
                RosterNonUserExtension rosterNonUserExtension = new RosterNonUserExtension();
                rosterNonUserExtension.populateWithData(selectedExtension);
                tempNonUserExtensions.add(rosterNonUserExtension);
            }
            // cache
            Roster roster = new RosterDefault();
            roster.addUsers(tempUsers);
            roster.addGroups(tempGroups);
            roster.addNonUserExtensions(tempNonUserExtensions);
            // Callbacks are attached before the roster is assigned to mRoster, so the cache held
            // after a load already carries them.
            roster.attachEntityCallbacks(this);
            mRoster = roster;
        }
        return mRoster;
    }

    @Override
    protected boolean noDiffImpl() {
        // Returns true whatever the roster holds.
        return true;
    }

}
