package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.DiffAddOperationValue;
import com.galvevik.vera.grid.DiffOperation;

import java.util.List;

/**
 * Group diff whose add value wraps RosterGroupDiffOperationAddValue.
 */
public class DiffRosterGroupOperation extends DiffOperation<DiffAddOperationValue<RosterGroupDiffOperationAddValue>, String, List<String>> {
}
