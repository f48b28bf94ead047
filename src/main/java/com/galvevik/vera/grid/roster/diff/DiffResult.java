package com.galvevik.vera.grid.roster.diff;

import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contains the result of a diff.
 * The result may be either succeeded or failed, and holds the affected data
 * grouped as added, updated or removed.
 *
 * @param <T> the type of the affected data
 */
public final class DiffResult<T extends PersistableModel> {
    /**
     * Not final, so a result can be marked failed after construction through setSuccess.
     */
    private boolean success;
    private final Map<DIFF_TYPE, Collection<T>> affected;

    /**
     * Kind of change made by a diff operation.
     *
     * {@link DIFF_TYPE#ADDED}, data <i><b>added</b></i> by the diff-operation.
     * {@link DIFF_TYPE#UPDATED}, data <i><b>updated</b></i> by the diff-operation.
     * {@link DIFF_TYPE#REMOVED}, data <i><b>removed</b></i> by the diff-operation.
     */
    public enum DIFF_TYPE {
        ADDED, UPDATED, REMOVED;
    }

    /**
     * Creates a succeeded diff result.
     *
     * @param affected the data affected by the diff, grouped by {@link DIFF_TYPE}
     */
    @SuppressWarnings("unchecked")
    public DiffResult(Map<DIFF_TYPE, ? extends Collection<T>> affected) {
        this.success = true;
        // The map is kept as given, not copied, so the caller's later changes show through
        // getAffected.
        this.affected = (Map<DIFF_TYPE, Collection<T>>) affected;
    }

    /**
     * Creates a failed DiffResult with no affected data.
     */
    public DiffResult() {
        this.success = false;
        // A failed result gets an empty map rather than null, so getAffected can be read without a
        // null check.
        this.affected = new LinkedHashMap<>();
    }

    /**
     * @return Boolean Flag indicating whether the diff has succeeded or failed.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Overrides the success flag of this result.
     *
     * @param value {@link Boolean}
     */
    public void setSuccess(boolean value) {
        this.success = value;
    }

    /**
     * Returns the affected data of the diff operation.
     *
     * @return a map of {@link DIFF_TYPE} to the collection of affected values
     */
    public Map<DIFF_TYPE, Collection<T>> getAffected() {
        return affected;
    }
}
