package com.galvevik.vera.grid.data;

/**
 * Callback implementation for <code>update</code> operations on data provider.
 *
 */
public interface DataClientUpdateCallback {
    /**
     * Takes no arguments and carries no data or error detail.
     */
    void onUpdate();
}
