package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.roster.clients.Roster;
import com.galvevik.vera.grid.roster.diff.DiffResult;

public interface DiffGroupMapper {
    /**
     * Applies one group diff to the given roster and returns the result.
     */
    DiffResult<RosterGroup> performGroupDiffOperation(DiffRosterGroupOperation diff, Roster roster);
}
