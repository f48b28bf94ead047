package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.DiffOperation;

import java.util.List;

/**
 * Member diff: added entries are {group_id, user_id} objects and nothing is updated.
 */
public class DiffRosterMemberOperation extends DiffOperation<RosterMemberDiffOperationAddValue, Void, List<String>> {
}
