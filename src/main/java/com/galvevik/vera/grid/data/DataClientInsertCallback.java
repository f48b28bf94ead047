package com.galvevik.vera.grid.data;

/**
 * Callback implementation for <code>insert</code> operations on data provider.
 *
 */
public interface DataClientInsertCallback {
    /**
     * Takes no arguments, so neither the inserted item nor an outcome is passed.
     */
    void onInsert();
}
