/*
 * Applies a group-membership diff to a phonebook; the result is typed by contacts, not groups.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.phonebook.clients.Phonebook;
import com.galvevik.vera.grid.roster.diff.DiffResult;

public interface DiffPhonebookMemberMapper {

    public DiffResult<PhonebookContact> performPhonebookMemberOperation(DiffPhonebookMemberOperation diff, Phonebook pb);
}
