/*
 * Keeps a roster as an ordered list of groups, each paired with its own copy-on-write list of
 * users, and keeps that layout in step with the group ids each user lists. Groups stay sorted by
 * their numeric ORDER field. addGroup, addGroups and the client's item updates run groupData,
 * which re-sorts the groups and then puts each user into the held groups it lists and takes it out
 * of the others, inserting by display name. The ready flag gates the add notifications
 * (onGroupAdd, onUserAdd), so a bulk load done before setReady(true) stays silent; the remove
 * notifications do not check it. Mutators are synchronized on the instance, and readers iterate
 * copy-on-write snapshots without locking.
 */
package com.galvevik.vera.grid.roster.clients;

import android.util.Log;
import android.util.Pair;

import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.roster.RosterGroup;
import com.galvevik.vera.grid.roster.RosterNonUserExtension;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents {@link Roster} with grouped {@link RosterUser}s.
 */
public class RosterGrouped extends Roster {
    public final static String ONLINE = "online";
    public final static String FAVORITE = "favorite";


    /**
     * False until setReady(true). While it is false, adds still change the lists but send no
     * onGroupAdd or onUserAdd.
     */
    private final AtomicBoolean ready = new AtomicBoolean();
    private final String tag = this.getClass().getSimpleName();
    /**
     * Each pair holds a group and the users placed in it, so a user listed in several groups
     * appears in several lists. The order of the pairs is the display order set by sortGroups.
     */
    private final CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> groups;
    /**
     * Returned live by getRosterNonUserExtension, so a caller's changes to that collection reach
     * this roster.
     */
    private final CopyOnWriteArrayList<RosterNonUserExtension> nonUserExtensions;

    /**
     * Copies the outer list and each inner user list, but the RosterGroup and RosterUser objects
     * are shared, so an edit to a user shows in both. Adding or removing entries in the copy
     * leaves this roster untouched.
     */
    public CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> copyCollection() {
        CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>>
                list = new CopyOnWriteArrayList<>();
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> group : this.groups) {
            CopyOnWriteArrayList<RosterUser> arrayList = new CopyOnWriteArrayList<>();
            arrayList.addAll(group.second);
            list.add(new Pair<>(group.first, arrayList));
        }
        return list;
    }

    {
        groups = new CopyOnWriteArrayList<>();
        nonUserExtensions = new CopyOnWriteArrayList<>();
    }

    @Override
    public Collection<RosterUser> getUsers() {
        // Collect the users of all groups into one set
        Set<RosterUser> users = new HashSet<>();

        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> group : this.groups) {
            CopyOnWriteArrayList<RosterUser> gUsers = group.second;
            if (gUsers != null) {
                // Drop users whose hashCode fails as corrupt
                List<RosterUser> rUserList = new ArrayList<>();
                // The for-each walks a snapshot of the copy-on-write list, so removing a bad user
                // from gUsers inside the loop does not disturb it, and every original entry is
                // still visited.
                for (RosterUser rUser : gUsers) {
                    try {
                        rUser.hashCode();
                        rUserList.add(rUser);
                    } catch (IllegalArgumentException e) {
                        gUsers.remove(rUser);
                        Log.d(tag, "Permanently removed corrupt user: " + e.getMessage());
                    }
                }

                // The HashSet reduces a user that sits in several groups to one entry, judged by
                // equals and hashCode.
                users.addAll(rUserList);
            }
        }
        return users;
    }

    @Override
    public Collection<RosterGroup> getGroups() {
        // Builds a new list on each call, in the current sorted group order.
        List<RosterGroup> rosterGroupList = new LinkedList<>();
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> rosterGroupSetPair : this.groups) {
            rosterGroupList.add(rosterGroupSetPair.first);
        }
        return rosterGroupList;
    }

    @Override
    public synchronized void addGroup(RosterGroup rosterGroup) {
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> group : this.groups) {
            // Groups are matched by identity, not equals, so an equal but distinct RosterGroup
            // object is added as a second entry.
            if (group.first == rosterGroup) {
                return;
            }
        }
        Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair = new Pair<>
                (rosterGroup, new CopyOnWriteArrayList<>());
        this.groups.add(pair);

        // Re-sorts the groups so the new one takes its ORDER position, then reconciles every user
        // already held. This can place existing users into the new group when they list its id.
        groupData();

        // Notified only once ready, so no callback runs during the initial load.
        if (ready.get()) {
            onGroupAdd(rosterGroup);
        }

    }

    @Override
    public synchronized void addGroups(Collection<RosterGroup> rosterGroups) {
        // The label lets a group that is already present, or that appeared earlier in the same
        // input, skip straight to the next input group.
        outer:
        for (RosterGroup g : rosterGroups) {
            for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> group : this.groups) {
                if (group.first == g) {
                    continue outer;
                }
            }
            Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair = new Pair<>
                    (g, new CopyOnWriteArrayList<>());
            this.groups.add(pair);

            // Unlike addGroup, listeners are told before groupData sorts. Sorting and reconciling
            // run once for the whole batch.
            if (ready.get()) {
                onGroupAdd(g);
            }
        }
        groupData();
    }

    @Override
    public synchronized void addUsers(Collection<RosterUser> rosterUsers) {

        // Sorts the caller's collection in place by clearing and refilling it, so the collection
        // must accept clear and addAll. When it keeps insertion order, users are then appended to
        // each group in name order.
        sortUsers(rosterUsers);
        for (RosterUser rosterUser : rosterUsers) {
            addUser(rosterUser);
        }
    }

    @Override
    public Collection<RosterNonUserExtension> getRosterNonUserExtension() {
        return nonUserExtensions;
    }

    @Override
    public void addNonUserExtensions(Collection<RosterNonUserExtension> rosterNonUserExtensions) {
        for (RosterNonUserExtension rne : rosterNonUserExtensions) {
            this.nonUserExtensions.add(rne);
        }
    }

    @Override
    public void removeNonUserExtensions(RosterNonUserExtension rosterNonUserExtension) {
        int position = this.nonUserExtensions.indexOf(rosterNonUserExtension);
        this.nonUserExtensions.remove(rosterNonUserExtension);
        onNonUserExtensionRemove(rosterNonUserExtension, position);
    }

    @Override
    public synchronized void addUser(RosterUser rosterUser) {

        // It's possible it doesn't have a Group!
        List<String> userGroups = rosterUser.getGroups();
        // A user without groups is not stored here. Only listeners hear of it, and only once
        // ready.
        if (rosterUser.getGroups().isEmpty()) {
            // UPDATE LISTENERS HERE
            if (ready.get())
                onUserAdd(rosterUser);
            return;
        }

        // Each group id is compared with the ID field of each held group, in list order, and the
        // search stops at the first match.
        for (String strPosition : userGroups) {
            boolean groupFound = false;
            RosterGroup rosterGroup;
            Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> group = null;
            Iterator<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> iterator = this.groups.iterator();
            rosterGroup = null;
            while (iterator.hasNext() && !groupFound) {
                group = iterator.next();

                rosterGroup = group.first;
                String id = rosterGroup.getFieldValue(RosterGroup.ID);
                if (strPosition.equals(id)) {
                    groupFound = true;
                }
            }

            // An id with no matching group is reported as a non-fatal and skipped, and the user's
            // other ids are still processed.
            if (!groupFound) {
                String message = "No group available for group id: " + strPosition;
                LogNonFatalsHelper.log(RosterGrouped.class, "addUser",
                        new IllegalStateException(message + " user:\n" +
                                rosterUser.getFieldValue(RosterUser.ID) + " name:\n" +
                                rosterUser.getFieldValue(RosterUser.DISPLAY_NAME)));
                continue;
            }

            CopyOnWriteArrayList<RosterUser> list = group.second;
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair = new Pair<>
                        (rosterGroup, list);
                this.groups.add(pair);
            }
            // Appends with no duplicate check and no name ordering. For example, a group list of
            // three users gives the new user position 3, which is the pos sent to listeners.
            list.add(rosterUser);

            // UPDATE LISTENERS HERE
            int pos = list.size() - 1;
            if (ready.get())
                onUserAdd(rosterGroup, rosterUser, pos);
        }
    }

    @Override
    public synchronized void removeUser(RosterUser rosterUser) {
        // A groupless user is not held in any list, so only the listener is called, and without a
        // ready check.
        if (rosterUser.getGroups().isEmpty()) {
            onUserRemove(rosterUser);
            return;
        }

        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : this.groups) {
            RosterGroup rosterGroup = pair.first;
            CopyOnWriteArrayList<RosterUser> rosterUsers = pair.second;
            // Users are matched by their ID field value, not by identity. Every match in every
            // group is removed, and a user with a null ID removes nothing.
            for (RosterUser ru : rosterUsers) {
                String id = rosterUser.getFieldValue(RosterUser.ID);
                if (id != null && id.equals(ru.getFieldValue(RosterUser.ID))) {


                    // The index is read before removal so that listeners get the position the user
                    // had.
                    int pos = rosterUsers.indexOf(ru);
                    rosterUsers.remove(ru);
                    onUserRemove(rosterGroup, ru, pos);
                }
            }
        }
    }

    @Override
    public synchronized void removeGroup(RosterGroup rosterGroup) {
        Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> groupToRemove = null;
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> rgPair : this.groups) {
            if (rgPair.first == rosterGroup) {
                groupToRemove = rgPair;
                break;
            }
        }

        if (groupToRemove != null) {
            // The position is taken before removal so the listener gets the index the group
            // occupied. The group's user list is dropped along with it.
            int position = this.groups.indexOf(groupToRemove);
            this.groups.remove(groupToRemove);
            onGroupRemove(rosterGroup, position);
        }
    }

    public CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> getGroupedUsers() {
        return this.groups;
    }

    /**
     * Turn this on after the bulk load. It only gates later add notifications and does not replay
     * earlier ones.
     */
    public void setReady(boolean ready) {
        this.ready.set(ready);
    }

    public boolean isReady() {
        return this.ready.get();
    }

    @Override
    public void afterGroupAdd(RosterGroup rosterGroup) {

    }

    @Override
    public void afterGroupRemove(RosterGroup rosterGroup) {

    }

    @Override
    public void afterUserAdd(RosterGroup rosterGroup, RosterUser rosterUser) {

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

    // Groups Logic
    private synchronized void groupData() {
        // The LinkedHashSet keeps one entry for a user listed in several groups and keeps
        // first-seen order.
        Set<RosterUser> set = new LinkedHashSet<>();
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : this.groups) {
            set.addAll(pair.second);
        }
        groupData(set);
    }

    /**
     * Items that are not RosterUser are ignored. Example: a user listing only "a", with groups a
     * and b held, puts b into groupsToRemoveFromUser. The user is then removed from b if present
     * (notifying without a ready check) and inserted into a by name if absent (notifying only when
     * ready). Ids that name no held group have no effect.
     */
    synchronized void groupData(Collection<? extends PersistableModel> data) {
        // Sorting comes first, so groups appended by addGroup or addGroups take their ORDER
        // position before any users are placed.
        sortGroups();
        for (PersistableModel pm : data) {
            if (pm instanceof RosterUser) {
                RosterUser user = (RosterUser) pm;

                // With no group ids the user is removed from every list silently, without a remove
                // notification.
                if (user.getGroups().isEmpty()) {
                    for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : this.groups) {
                        pair.second.remove(user);
                    }
                } else {
                    List<String> memberOfGroups = user.getGroups();

                    List<String> groupsToRemoveFromUser = new LinkedList<>();

                    for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : this.groups) {
                        String groupId = pair.first.getFieldValue(RosterGroup.ID);
                        if (!memberOfGroups.contains(groupId)) {
                            groupsToRemoveFromUser.add(groupId);
                        }
                    }

                    for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> pair : this.groups) {
                        RosterGroup group = pair.first;
                        CopyOnWriteArrayList<RosterUser> params = pair.second;
                        if (groupsToRemoveFromUser.contains(group.getFieldValue(RosterGroup.ID))) {
                            if (params.contains(user)) {
                                int pos = params.indexOf(user);
                                params.remove(user);
                                onUserRemove(group, user, pos);
                            }
                        } else {
                            if (!params.contains(user)) {
                                int pos = addUser(user, params);
                                if (ready.get()) onUserAdd(group, user, pos);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts by lower-cased display name and writes the order back into the same collection. The
     * comparator sets a null display name to "" on the user object itself, so such users sort
     * first and keep the empty name. A null element throws IllegalArgumentException.
     */
    private synchronized void sortUsers(Collection<RosterUser> rosterUsers) {
        ArrayList<RosterUser> usersArrayList = new ArrayList<>(rosterUsers);
        usersArrayList.sort((lhs, rhs) -> {
            if (lhs == null || rhs == null) {
                throw new IllegalArgumentException("Can't compare null [1]");
            }
            if (lhs.getFieldValue(RosterUser.DISPLAY_NAME) == null)
                lhs.setFieldValue(RosterUser.DISPLAY_NAME, "");
            if (rhs.getFieldValue(RosterUser.DISPLAY_NAME) == null)
                rhs.setFieldValue(RosterUser.DISPLAY_NAME, "");
            return lhs.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase()
                    .compareTo(rhs.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase());
        });
        rosterUsers.clear();
        rosterUsers.addAll(usersArrayList);
    }

    /**
     * @param user  the user to insert
     * @param users the list to insert the user into
     * @return the insertion position
     */
    private synchronized int addUser(RosterUser user, CopyOnWriteArrayList<RosterUser> users) {
        // Counts the users whose lower-cased name sorts strictly before the new one, which in a
        // name-sorted list is the sorted slot. Example: with ["anna", "Carl"] and new "bob", only
        // "anna" counts, so pos is 1. A null name on either side is not counted, and equal names
        // place the new user before the existing ones.
        int pos = 0;

        for (RosterUser ru : users) {
            String displayName = ru.getFieldValue(RosterUser.DISPLAY_NAME);
            String newUserName = user.getFieldValue(RosterUser.DISPLAY_NAME);
            if (displayName != null && newUserName != null &&
                    newUserName.toLowerCase().compareTo(displayName.toLowerCase()) > 0) {
                pos++;
            }
        }
        users.add(pos, user);
        return pos;
    }

    private synchronized void sortGroups() {
        // List.sort is stable, so groups with equal ORDER, including all that count as 0, keep
        // their current relative order.
        ArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>> groupArrayList = new ArrayList<>(groups);
        groupArrayList.sort((lhs, rhs) -> {
            if (lhs == null || rhs == null) {
                throw new IllegalArgumentException("Can't compare null [1]");
            }
            if (lhs.first == null || rhs.first == null) {
                throw new IllegalArgumentException("Can't compare null [2]");
            }
            String lhsOrder = lhs.first.getFieldValue(RosterGroup.ORDER);
            String rhsOrder = rhs.first.getFieldValue(RosterGroup.ORDER);
            // A missing or unparsable ORDER counts as 0. If lhsOrder parses and rhsOrder does not,
            // lhsInt keeps its value. For example, ORDER "3" against null compares as 3 against 0,
            // so the group without an order comes first.
            int lhsInt = 0;
            int rhsInt = 0;
            try {
                lhsInt = Integer.parseInt(lhsOrder);
            } catch (Exception e) {
                Log.e(tag, "Error: " + e);
            }
            try {
                rhsInt = Integer.parseInt(rhsOrder);
            } catch (Exception e) {
                Log.e(tag, "Error: " + e);
            }
            return Integer.compare(lhsInt, rhsInt);
        });

        // Written back into the same list object, so holders of getGroupedUsers see the new order.
        groups.clear();
        groups.addAll(groupArrayList);

    }
}
