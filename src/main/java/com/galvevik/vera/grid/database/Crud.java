package com.galvevik.vera.grid.database;

import androidx.sqlite.db.SimpleSQLiteQuery;

import java.util.Collection;

/**
 * Each write operation has a varargs and a Collection form. Both take Persistable items with any
 * type parameter, so items of different kinds can go in one call.
 */
public interface Crud {
    /**
     * INSERT.
     * @param items Varargs.
     * @return int
     */
    int insert(Persistable<?>... items);

    /**
     * INSERT.
     * @param items Collection.
     * @return int
     */
    int insert(Collection<? extends Persistable<?>> items);

    /**
     * QUERY - can be used for custom queries.
     * @param query SimpleSQLiteQuery.
     * @return Collection of GridEntityDTO.
     */
    Collection<GridEntityDTO> query(SimpleSQLiteQuery query);

    /**
     * QUERY.
     * @param table String.
     * @return Collection of GridEntityDTO.
     */
    Collection<GridEntityDTO> select(String table);

    /**
     * UPDATE.
     * @param items Varargs.
     * @return int
     */
    int update(Persistable<?>... items);

    /**
     * UPDATE.
     * @param items Collection.
     * @return int
     */
    int update(Collection<? extends Persistable<?>> items);

    /**
     * DELETE.
     * @param items Varargs.
     * @return int
     */
    int delete(Persistable<?>... items);

    /**
     * DELETE.
     * @param items Collection.
     * @return int
     */
    int delete(Collection<? extends Persistable<?>> items);

    /**
     * DELETE.
     * @param table String
     * @return int
     */
    int nuke(String table);

    /**
     * DELETE.
     * @param uuid String
     * @return int
     */
    int delete(String uuid);
}
