/*
 * Room database with one entity, GridEntityDTO, at schema version 1, exposing its DAO to
 * DataManager.
 */
package com.galvevik.vera.grid.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {GridEntityDTO.class}, version = 1, exportSchema = false)
abstract class GridDatabase extends RoomDatabase {

    abstract GridEntityDAO gridEntityDAO();
}
