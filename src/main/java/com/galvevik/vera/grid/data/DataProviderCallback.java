package com.galvevik.vera.grid.data;

/**
 * Data provider's callback implementation.
 *
 */
public interface DataProviderCallback {
    void onSuccess();
    /**
     * The error arrives as text only; no exception object is passed.
     */
    void onError(String error);
}
