/*
 * Applies a group diff operation to a phonebook, returning the affected groups as a diff result.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.phonebook.clients.Phonebook;
import com.galvevik.vera.grid.roster.diff.DiffResult;

public interface DiffPhonebookGroupMapper {

    public DiffResult<PhonebookGroup> performPhonebookGroupOperation(DiffPhonebookGroupOperation diff, Phonebook pb);
}
