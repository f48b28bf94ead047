package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.data.DataProvider;
import com.galvevik.vera.grid.roster.clients.Roster;

/**
 * Each operation takes the whole roster and returns a boolean.
 */
public interface RosterDataProvider extends DataProvider<Roster> {
    boolean insertUsers(Roster roster);
    boolean insertGroups(Roster roster);
    boolean deleteUsers(Roster roster);

    boolean deleteGroups(Roster roster);
}
