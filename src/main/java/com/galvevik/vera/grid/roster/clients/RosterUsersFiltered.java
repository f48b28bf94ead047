/*
 * Holds a flat, duplicate-free set of users with no groups or non-user extensions, and searches it
 * by text. Adding and removing notify listeners only when the set actually changes. Every group
 * and non-user-extension operation throws UnsupportedOperationException through dieByGroupCause,
 * so callers must treat this roster as users only. search filters users with validate and returns
 * the matches sorted by lower-cased display name.
 */
package com.galvevik.vera.grid.roster.clients;

import android.text.TextUtils;

import com.galvevik.vera.grid.helper.UriHelper;
import com.galvevik.vera.grid.roster.RosterGroup;
import com.galvevik.vera.grid.roster.RosterNonUserExtension;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.roster.SearchableRosterUsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class RosterUsersFiltered extends Roster implements SearchableRosterUsers {

    /**
     * A copy-on-write set: duplicates are decided by equals, insertion order is kept, and
     * iteration walks a snapshot.
     */
    private final CopyOnWriteArraySet<RosterUser> users;

    {
        users = new CopyOnWriteArraySet<>();
    }

    public List<RosterUser> getAllUsers() {
        // Returns a copy, so changes to the result do not reach the roster; getUsers returns the
        // live set instead.
        return new LinkedList<>(this.users);
    }

    @Override
    public Collection<RosterUser> getUsers() {
        return this.users;
    }

    @Override
    public void addUsers(Collection<RosterUser> rosterUserList
    ) throws IllegalArgumentException, IllegalStateException {
        for (RosterUser user : rosterUserList) {
            // Each user goes through addUser, so a duplicate is skipped without a notification.
            addUser(user);
        }
    }

    @Override
    public Collection<RosterNonUserExtension> getRosterNonUserExtension() {
        dieByGroupCause();
        // Never reached, because dieByGroupCause always throws.
        return null;
    }

    @Override
    public void addNonUserExtensions(Collection<RosterNonUserExtension> rosterNonUserExtensionList
    ) throws IllegalArgumentException, IllegalStateException {
        dieByGroupCause();
    }

    @Override
    public void removeNonUserExtensions(RosterNonUserExtension rosterNonUserExtension
    ) throws IllegalArgumentException, IllegalStateException {
        dieByGroupCause();
    }

    @Override
    public void addUser(RosterUser rosterUser
    ) throws IllegalArgumentException, IllegalStateException {
        // add returns false for a user equal to one already held, so listeners are not told twice.
        if (users.add(rosterUser)) {
            onUserAdd(rosterUser);
        }
    }

    @Override
    public void removeUser(RosterUser rosterUser
    ) throws IllegalArgumentException, IllegalStateException {
        if (users.remove(rosterUser)) {
            onUserRemove(rosterUser);
        }
    }

    @Override
    public void afterUserAdd(RosterGroup rosterGroup, RosterUser rosterUser
    ) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void addGroup(RosterGroup rosterGroup) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void removeGroup(RosterGroup rosterGroup) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void afterGroupAdd(RosterGroup rosterGroup) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void afterGroupRemove(RosterGroup rosterGroup) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public Collection<RosterGroup> getGroups() throws UnsupportedOperationException {
        dieByGroupCause();
        return null;
    }

    @Override
    public void addGroups(Collection<RosterGroup> rosterGroupList) throws UnsupportedOperationException {
        dieByGroupCause();
    }

    @Override
    public void afterUserAdd(RosterUser rosterUser) {

    }

    @Override
    public void afterUserRemove(RosterGroup rosterGroup, RosterUser rosterUser) {

    }

    @Override
    public void afterUserRemove(RosterUser rosterUser) {

    }

    private void dieByGroupCause() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Only users collection supported by this client." );
    }

    @Override
    public List<RosterUser> search(Object... args) throws IllegalStateException,
            IllegalArgumentException {
        if (args == null || args.length <= 0) {
            // With no query, all users are returned in insertion order, unsorted.
            return new LinkedList<>(users);
        } else {
            if (args.length > 1)
                throw new IllegalArgumentException("Only 1 argument acceptable");
            if (!(args[0] instanceof String))
                throw new IllegalArgumentException("Only String type argument acceptable");

            List<RosterUser> list = new LinkedList<>();
            for (RosterUser user : users) {

                if (validate(user, args)) {
                    list.add(user);
                    // The list is re-sorted after each match, so it is sorted whenever a match has
                    // been added. For example, matches "bob" then "Anna" end as ["Anna", "bob"].
                    sortUsers(list);
                }
            }
            return list;
        }
    }

    @Override
    public boolean validate(RosterUser user, Object... args) {
        // args[0] must be a non-null String; search checks the type, but a direct call does not.
        // Matching is a case-insensitive substring test, so the query "ANN" matches the display
        // name "Joanna".
        String searchQuery = ((String) args[0]).toLowerCase();

        String displayName = user.getFieldValue(RosterUser.DISPLAY_NAME);
        String extension = user.getFieldValue(RosterUser.EXTENSION);
        String jobTitle = user.getFieldValue(RosterUser.JOB_TITLE);

        // Null or empty fields are skipped. The extension is compared through the value
        // UriHelper.parseNumberFromUri returns for it, not the raw field.
        return !TextUtils.isEmpty(displayName) && displayName.toLowerCase().contains(searchQuery) ||
                !TextUtils.isEmpty(extension) &&
                        UriHelper.parseNumberFromUri(extension).toLowerCase().contains(searchQuery) ||
                !TextUtils.isEmpty(jobTitle) && jobTitle.toLowerCase().contains(searchQuery);
    }

    /**
     * A null display name is replaced with "" on the user itself, so a match found only by
     * extension or job title can have its name field changed by sorting. A null element throws
     * IllegalArgumentException.
     */
    private synchronized void sortUsers(Collection<RosterUser> rosterUsers) {
        ArrayList<RosterUser> usersArrayList = new ArrayList<>(rosterUsers);
        Collections.sort(usersArrayList, new Comparator<RosterUser>() {

            @Override
            public int compare(RosterUser lhs, RosterUser rhs) {
                if (lhs == null || rhs == null) {
                    throw new IllegalArgumentException("Can't compare null [1]");
                }
                if (lhs.getFieldValue(RosterUser.DISPLAY_NAME) == null)
                    lhs.setFieldValue(RosterUser.DISPLAY_NAME, "");
                if (rhs.getFieldValue(RosterUser.DISPLAY_NAME) == null)
                    rhs.setFieldValue(RosterUser.DISPLAY_NAME, "");
                return lhs.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase()
                        .compareTo(rhs.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase());
            }
        });
        rosterUsers.clear();
        rosterUsers.addAll(usersArrayList);
    }
}
