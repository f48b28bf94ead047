/*
 * Declares the statements Room implements for grid_entity_dto: a select and a bulk delete by
 * entity, upsert, update and delete keyed on uuid, and a raw query that maps result rows back to
 * DTOs.
 */
package com.galvevik.vera.grid.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.room.Upsert;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

@Dao
interface GridEntityDAO {

    @Query("DELETE FROM grid_entity_dto WHERE entity = :entity")
    int nuke(String entity);

    @Query("SELECT * FROM grid_entity_dto where entity = :entity")
    List<GridEntityDTO> select(String entity);

    /**
     * Upsert inserts each DTO, or updates the row whose uuid already exists. The returned list has
     * one row id per DTO, and -1 marks a DTO that was updated rather than inserted.
     */
    @Upsert
    List<Long> upsert(GridEntityDTO... dto);

    @Upsert
    List<Long> upsert(List<GridEntityDTO> dtos);

    @Delete
    int delete(GridEntityDTO... dtos);

    @Query("DELETE FROM grid_entity_dto WHERE uuid = :uuid")
    int delete(String uuid);

    @Update
    int update(GridEntityDTO... dto);

    @Update
    int update(List<GridEntityDTO> dtos);

    @RawQuery
    List<GridEntityDTO> query(SupportSQLiteQuery query);
}
