package com.galvevik.vera.grid.data;

import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;

/**
 * Callback implementation for database data updates.
 *
 */
public interface DataClientItemsUpdateCallback {
    /**
     * The wildcard accepts a collection of any PersistableModel subtype.
     */
    void onUpdate(Collection<? extends PersistableModel> items);
}
