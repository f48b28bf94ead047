package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.DiffAddOperationValue;
import com.galvevik.vera.grid.DiffOperation;

import java.util.List;

/**
 * User diff whose add value wraps RosterUserDiffOperationAddValue.
 */
public class DiffRosterUserOperation extends DiffOperation<DiffAddOperationValue<RosterUserDiffOperationAddValue>, String, List<String>> {
}
