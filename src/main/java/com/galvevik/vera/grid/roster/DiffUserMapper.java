package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.roster.clients.Roster;
import com.galvevik.vera.grid.roster.diff.DiffResult;

public interface DiffUserMapper {
    /**
     * Applies one user diff to the given roster and returns the result.
     */
    DiffResult<RosterUser> performUserDiffOperation(DiffRosterUserOperation diff, Roster roster);
}
