/*
 * Fixes the generic diff operation's type arguments for contacts; the class adds no members of its
 * own.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.DiffAddOperationValue;
import com.galvevik.vera.grid.DiffOperation;

import java.util.List;

public class DiffPhonebookContactOperation extends DiffOperation<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>, String, List<String>> {

}
