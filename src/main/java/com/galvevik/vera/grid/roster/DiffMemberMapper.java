package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.roster.clients.Roster;
import com.galvevik.vera.grid.roster.diff.DiffResult;

public interface DiffMemberMapper {
    /**
     * Applies one member diff to the given roster and returns the result.
     */
    DiffResult<RosterUser> performMemberDiffOperation(DiffRosterMemberOperation diff, Roster roster);
}
