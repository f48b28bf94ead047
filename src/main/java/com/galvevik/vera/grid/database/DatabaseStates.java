/*
 * Declares isReady, which each DataManager store answers from its current database state.
 */
package com.galvevik.vera.grid.database;

public interface DatabaseStates {

    boolean isReady();
}
