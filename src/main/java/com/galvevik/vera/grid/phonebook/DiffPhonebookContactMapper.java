/*
 * Applies a contact diff operation to a phonebook, returning the affected contacts as a diff
 * result.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.phonebook.clients.Phonebook;
import com.galvevik.vera.grid.roster.diff.DiffResult;

public interface DiffPhonebookContactMapper {

	public DiffResult<PhonebookContact> performPhonebookContactOperation(DiffPhonebookContactOperation diff, Phonebook pb);
}
