/*
 * Specializes Searchable to RosterUser and adds no members of its own.
 */
package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.search.Searchable;

public interface SearchableRosterUsers extends Searchable<RosterUser> {

}
