/*
 * Holds users, groups and non-user extensions in copy-on-write lists, adding an item only when no
 * equal one is already present. Group adds and removes and non-user extension removes reach the
 * entity callbacks inherited from Roster, while user adds and removes and non-user extension adds
 * land in empty overrides here, so no subscriber hears of them. All after-hooks are empty.
 */
package com.galvevik.vera.grid.roster.clients;

import com.galvevik.vera.grid.roster.RosterGroup;
import com.galvevik.vera.grid.roster.RosterNonUserExtension;
import com.galvevik.vera.grid.roster.RosterUser;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class RosterDefault extends Roster {
    /**
     * Copy-on-write lists let callers iterate the lists handed out below while adds and removes
     * run, without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<RosterUser> mRosterUserList;
    private CopyOnWriteArrayList<RosterGroup> mRosterGroupList;
    private CopyOnWriteArrayList<RosterNonUserExtension> mRosterNonUserExtensionList;

    public RosterDefault() {
        mRosterUserList = new CopyOnWriteArrayList<>();
        mRosterGroupList = new CopyOnWriteArrayList<>();
        mRosterNonUserExtensionList = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns the backing list itself, so edits made through it skip the duplicate check and fire
     * no callback.
     */
    public Collection<RosterUser> getUsers() {
        return mRosterUserList;
    }

    public void addUsers(Collection<RosterUser> users) {
        for (RosterUser user : users) {
            if(!mRosterUserList.contains(user)) {
                mRosterUserList.add(user);
                // Resolves to the empty override at the end of this class, so neither entity
                // callbacks nor afterUserAdd are reached.
                onUserAdd(user);
            }
        }
    }

    @Override
    public Collection<RosterNonUserExtension> getRosterNonUserExtension() {
        return mRosterNonUserExtensionList;
    }

    @Override
    public void addNonUserExtensions(Collection<RosterNonUserExtension> nonUsers) {
        for (RosterNonUserExtension user : nonUsers) {
            if(!mRosterNonUserExtensionList.contains(user)) {
                mRosterNonUserExtensionList.add(user);
                onNonUserExtensionAdd(user);
            }
        }
    }

    @Override
    public void removeNonUserExtensions(RosterNonUserExtension user) {
        // The index is read before removal so subscribers get the old slot: in [a, b, c], removing
        // b reports 1. An absent item gives -1 and the callback still fires.
        int position = mRosterNonUserExtensionList.indexOf(user);
        mRosterNonUserExtensionList.remove(user);
        onNonUserExtensionRemove(user, position);
    }

    public Collection<RosterGroup> getGroups() {
        return mRosterGroupList;
    }

    public void addGroups(Collection<RosterGroup> groups) {
        for (RosterGroup group : groups) {
            if(!mRosterGroupList.contains(group)) {
                mRosterGroupList.add(group);
                // onGroupAdd is final in Roster, so every entity callback is notified before the
                // empty afterGroupAdd runs.
                onGroupAdd(group);
            }
        }
    }

    @Override
    public void addUser(RosterUser user) {
        if(!mRosterUserList.contains(user)) {
            mRosterUserList.add(user);
            onUserAdd(user);
        }
    }

    @Override
    public void removeUser(RosterUser user) {
        mRosterUserList.remove(user);
        // The inherited broadcast is overridden empty here, so subscribers are not told even when
        // the user was present.
        onUserRemove(user);
    }


    @Override
    public void addGroup(RosterGroup group) {
        if(!mRosterGroupList.contains(group)) {
            mRosterGroupList.add(group);
            onGroupAdd(group);
        }
    }

    @Override
    public void removeGroup(RosterGroup group) {

        // Same pre-removal index as above, passed through Roster's final onGroupRemove to all
        // entity callbacks.
        int position = mRosterGroupList.indexOf(group);
        mRosterGroupList.remove(group);
        onGroupRemove(group, position);
    }

    /*
     * Roster user and group entities callbacks
     *
     */
    public void afterUserAdd(RosterGroup group, RosterUser user){

    }

    public void afterUserAdd(RosterUser user){

    }

    public void afterUserRemove(RosterGroup group, RosterUser user){

    }

    public void afterUserRemove(RosterUser user){

    }

    public void afterGroupAdd(RosterGroup group){

    }

    public void afterGroupRemove(RosterGroup group){

    }

    public void onUserAdd(RosterUser user) {
    }
    public void onUserRemove(RosterUser user) {
    }

    @Override
    public void onNonUserExtensionAdd(RosterNonUserExtension nonUserExtension) {

    }

}
