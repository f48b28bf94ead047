package com.galvevik.vera.grid.roster.clients;

import com.galvevik.vera.grid.roster.RosterGroup;
import com.galvevik.vera.grid.roster.RosterNonUserExtension;
import com.galvevik.vera.grid.roster.RosterUser;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The Roster instances are expected to be managed by @RosterDataClient and
 * used network/storage engine specific code - to convert received data
 * (network, other thread, storage cursor, etc) into an interface convenient
 * for application UI (activity, fragment, etc) and application components
 * (services, etc.)
 *
 */
public abstract class Roster implements RosterEntityCallback {
    /**
     * Empty until attachEntityCallbacks runs, so events fired before then reach no subscriber.
     * Being a set, it calls a callback registered twice only once.
     */
    private Collection<RosterEntityCallback> entityCallbacks = new CopyOnWriteArraySet<RosterEntityCallback>();

    /*
     * Used by @RosterDataClient to share its entity callbacks with this Roster instance
     */
    public void attachEntityCallbacks(RosterDataClient rosterDataClient) {
        // Shares the client's live set rather than copying it. Later subscribe and unsubscribe
        // calls on the client take effect here at once, and whatever this field held before is
        // dropped.
        entityCallbacks = rosterDataClient.getRosterEntityCallbacks();
    }

    /*
     * Main methods to expose Roster data
     */
    public abstract Collection<RosterUser> getUsers();
    public abstract Collection<RosterNonUserExtension> getRosterNonUserExtension();
    public abstract Collection<RosterGroup> getGroups();


    /**
     * Add one or more users to roster<br>
     * If roster has all a users -> nothing is added
     *
     * @param users new User
     */
    public abstract void addUsers(Collection<RosterUser> users) throws IllegalArgumentException, IllegalStateException;

    /**
     * Add Non users to roster<br>
     * If roster has all a users -> nothing is added
     *
     * @param users new User
     */
    public abstract void addNonUserExtensions(Collection<RosterNonUserExtension> users) throws IllegalArgumentException, IllegalStateException;

    /**
     * Remove non users from roster
     *
     * @param user non user to be removed
     */
    public abstract void removeNonUserExtensions(RosterNonUserExtension user) throws IllegalArgumentException, IllegalStateException;

    /**
     * Add a user to a roster<br>
     * If roster has a user -> nothing is added
     *
     * @param user new User
     */
    public abstract void addUser(RosterUser user) throws IllegalArgumentException, IllegalStateException;

    /**
     * Remove a user from roster
     *
     * @param user user to be removed
     */
    public abstract void removeUser(RosterUser user) throws IllegalArgumentException, IllegalStateException;

    /**
     * Add one or more group to roster<br>
     * If roster has all a groups -> nothing is added
     *
     * @param groups new Group
     */
    public abstract void addGroups(Collection<RosterGroup> groups) throws IllegalArgumentException, IllegalStateException;

    /**
     * Add a group to roster<br>
     * If roster has a group -> nothing is added
     *
     * @param group new Group
     */
    public abstract void addGroup(RosterGroup group) throws IllegalArgumentException, IllegalStateException;

    /**
     * Remove a group from roster
     *
     * @param group group to be removed
     */
    public abstract void removeGroup(RosterGroup group) throws IllegalArgumentException, IllegalStateException;

    /*
     * Roster user and group entities callbacks -
     * used to notify subscribers on changes in roster state
     */

    public final void onUserAdd(RosterGroup group, RosterUser user, int position) {
        // Subscribers are told first and the afterUserAdd hook runs last. Iteration runs over a
        // snapshot, so a callback may unsubscribe itself without breaking the loop.
        for (RosterEntityCallback c : this.entityCallbacks) {
            c.onUserAdd(group, user, position);
        }
        afterUserAdd(group, user);
    }

    public final void onUserRemove(RosterGroup group, RosterUser user, int position) {
        for (RosterEntityCallback c : this.entityCallbacks) {
            c.onUserRemove(group, user, position);
        }
        afterUserRemove(group, user);
    }

    /**
     * Unlike the group-scoped variant this one is not final, so a subclass may override it and
     * replace both the subscriber fan-out and the afterUserAdd call.
     */
    public void onUserAdd(RosterUser user) {
        for (RosterEntityCallback c : this.entityCallbacks) {
            c.onUserAdd(user);
        }
        afterUserAdd(user);
    }

    public void onUserRemove(RosterUser user) {
        for (RosterEntityCallback c : this.entityCallbacks) {
            c.onUserRemove(user);
        }
        afterUserRemove(user);
    }

    public final void onGroupAdd(RosterGroup group) {
        for (RosterEntityCallback c : this.entityCallbacks) {
            c.onGroupAdd(group);
        }
        afterGroupAdd(group);
    }

    public final void onGroupRemove(RosterGroup group, int position) {
        for (RosterEntityCallback c : this.entityCallbacks) {
            c.onGroupRemove(group, position);
        }
        afterGroupRemove(group);
    }

    /**
     * Non-user extensions have no after-hook; only subscribers are notified.
     */
    public void onNonUserExtensionAdd(RosterNonUserExtension nonUser) {
        for (RosterEntityCallback c : this.entityCallbacks) {
            c.onNonUserExtensionAdd(nonUser);
        }
    }

    public void onNonUserExtensionRemove(RosterNonUserExtension nonUser, int position) {
        for (RosterEntityCallback c : this.entityCallbacks) {
            c.onNonUserExtensionRemove(nonUser, position);
        }
    }

    /**
     * Hooks called after every subscriber has heard of the matching event. Each is abstract, so
     * every subclass must supply one, even if empty.
     */
    public abstract void afterUserAdd(RosterGroup group, RosterUser user);
    public abstract void afterUserAdd(RosterUser user);

    public abstract void afterUserRemove(RosterGroup group, RosterUser user);
    public abstract void afterUserRemove(RosterUser user);

    public abstract void afterGroupAdd(RosterGroup group);
    public abstract void afterGroupRemove(RosterGroup group);
}
