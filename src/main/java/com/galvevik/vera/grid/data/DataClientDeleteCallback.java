package com.galvevik.vera.grid.data;

/**
 * Callback implementation for <code>delete</code> operations on data provider.
 *
 */
public interface DataClientDeleteCallback {
    /**
     * Takes no arguments, so neither the deleted item nor an outcome is passed.
     */
    void onDelete();
}
