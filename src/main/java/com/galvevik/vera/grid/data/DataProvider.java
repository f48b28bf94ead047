package com.galvevik.vera.grid.data;

import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;

/**
 * Stores and provides an instance of class <T>.
 *
 * @param <T> Class that instance will be stored and provided.
 */
public interface DataProvider<T> {
    /**
     * Fetches data.
     */
    boolean update();
    /**
     * The callback form reports through onSuccess or onError instead of a boolean result.
     */
    void update(DataProviderCallback callback);

    boolean delete(T item);
    void delete(T item, DataProviderCallback callback);

    boolean insert(T item, boolean effected);
    void insert(T item, boolean effected, DataProviderCallback callback);

    /**
     * Returns fetched data.
     */
    T get();

    T obtain();
    /**
     * Delivers the value through the callback instead of returning it.
     */
    void obtain(DataProviderObtainingCallback<T> callback);

    boolean noDiff();

    void onDataUpdate(Collection<? extends PersistableModel> data);
    void onMyPresenceDiff(final String join, final String leave, final String current);
}
