/*
 * Declares the notifications for users, groups and non-user extensions being added to or removed
 * from a roster; RosterDefaultClient hands itself to attachEntityCallbacks on each roster it
 * loads.
 */
package com.galvevik.vera.grid.roster.clients;

import com.galvevik.vera.grid.roster.RosterGroup;
import com.galvevik.vera.grid.roster.RosterNonUserExtension;
import com.galvevik.vera.grid.roster.RosterUser;

public interface RosterEntityCallback {
    /**
     * Overloads taking a group and positionInList concern that group's user list; single-argument
     * forms carry only the entity.
     */
    void onUserAdd(RosterGroup rosterGroup, RosterUser rosterUser, int positionInList);
    void onUserAdd(RosterUser rosterUser);
    void onGroupAdd(RosterGroup rosterGroup);
    void onUserRemove(RosterGroup rosterGroup, RosterUser rosterUser, int positionInList);
    void onUserRemove(RosterUser rosterUser);
    void onGroupRemove(RosterGroup rosterGroup, int positionInList);
    void onNonUserExtensionAdd(RosterNonUserExtension rosterNonUserExtension);
    void onNonUserExtensionRemove(RosterNonUserExtension rosterNonUserExtension, int positionInList);
}
