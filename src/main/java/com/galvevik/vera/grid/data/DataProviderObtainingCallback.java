package com.galvevik.vera.grid.data;

/**
 * Data provider's callback implementation for obtaining data.
 *
 */
public interface DataProviderObtainingCallback<T> {
    /**
     * Receives the obtained value typed as the provider's T.
     */
    void onSuccess(T result);
    void onError(String error);
}
