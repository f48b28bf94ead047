/*
 * Declares a store's size query; both DataManager stores report it in bytes.
 */
package com.galvevik.vera.grid.database;

public interface DatabaseSize {

    long getSize();
}
