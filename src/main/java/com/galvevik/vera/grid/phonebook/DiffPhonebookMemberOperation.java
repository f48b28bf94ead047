/*
 * Fixes diff operation type arguments for group members, using Void as the second argument.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.DiffOperation;

import java.util.List;

public class DiffPhonebookMemberOperation extends DiffOperation<PhonebookMemberDiffOperationAddValue, Void, List<String>> {
}
